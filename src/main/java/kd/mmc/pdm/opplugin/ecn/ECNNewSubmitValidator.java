/*
 * Checks engineering change bills on the submit operation, then creates pending BOM versions and
 * submits the linked change BOMs of each bill that passed. validate walks every bill in status A,
 * checking each product entry and then, through the linked pdm_ecobom record, each component row.
 * Errors attach to the bill through addErrorMessage. Reference numbers, change types and the bills
 * that use them are collected in sets and maps shared across all bills, and the checks after the
 * loop use them against stored data. workstationEmtryVal and groupNoValidate run inside the loop,
 * and createBomVersion and pentrySubmit run only for a bill with no recorded errors.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.enums.ECOEntryModeEnum;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 工程变更单提交校验器
 */
public class ECNNewSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ECNNewSubmitValidator.class);
    @Override
    public void validate() {
        // Only the submit operation is checked; any other operation key returns without touching
        // the bills or adding messages.
        String operate = this.getOperateKey();
        if ("submit".equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            // Used as the "in" value of the status filter, so the duplicate-BOM query matches
            // other bills whose status is A or B.
            Set<Object> statusEmunSet = new HashSet<>();
            statusEmunSet.add("A");
            statusEmunSet.add("B");
            // One formatter is shared by all rows of all bills; it is used only to cut the time of
            // day from component dates before they are compared.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (objs == null)
                return;
            logger.info("ECNNewSubmitValidator进入时间1："+new Date());
            // An empty pdm_ecobom object is created once and never filled; pentrySubmit only reads
            // its type to load the change BOMs it submits.
            DynamicObject submitObjTem = BusinessDataServiceHelper.newDynamicObject("pdm_ecobom");
            // Ids of change BOMs that gave a change type to some reference number; after the loop
            // they go to EcoUtils.getRefnoEcoTypeMap with refNoSet to find other change BOMs that
            // use the same reference numbers.
            Set<Long> ecoBomIdSet = new HashSet<>(16);
            // Reference numbers of component rows whose estimate status isn't C, gathered across
            // every bill; rows in estimate status B also go to refNoSetB and every other such row
            // goes to refNoSetA.
            Set<String> refNoSet = new HashSet<>(16);
            Set<String> refNoSetA = new HashSet<>(16);
            Set<String> refNoSetB = new HashSet<>(16);//评估状态为B
            // Spans every bill in this call, so two rows with the relation key checked and the
            // same reference number are reported even when they sit on different bills.
            Set<String> refNoRepeatSet = new HashSet<>(16);
            // Every bill seen for a reference number is kept, so the cross-bill checks after the
            // loop report their errors on each of them.
            Map<String, Set<ExtendedDataEntity>> refNoRowMap = new HashMap<>(16);
            // Maps a reference number to change BOM id and change type id; the first value in the
            // inner map counts as the reference number's change type, both inside the loop and in
            // the check after it.
            Map<String, Map<Long, Long>> refNoEcoTypeMap = new HashMap<>(16);
            // Read once for the whole call. When on, the act-time window checks are waived for
            // rows that have a continuous-point bill, and the unfinished-evaluation check at the
            // end of each bill is skipped.
            boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
            for (ExtendedDataEntity obj : objs) {
                DynamicObject dObjecrt = obj.getDataEntity();
                String billstatus = dObjecrt.getString("billstatus");
                // Bills in any other status pass through with no check and no message.
                if (StringUtils.equals(billstatus, "A")) {
                    DynamicObjectCollection pentrys = dObjecrt.getDynamicObjectCollection("pentry");
                    String billNo = dObjecrt.getString("billno");
                    // With no product entries the bill gets one error and none of its other
                    // checks, version creation or submission run.
                    if (pentrys.isEmpty()) {
                        this.addErrorMessage(obj, ResManager.loadKDString("产品分录为空，不允许变更。", "ECNNewSubmitValidator_21", "mmc-pdm-opplugin"));
                        continue;
                    }
                    // check maps the material id and number of a row with version control B to the
                    // 1-based number of the first such row; idxs holds the 0-based index of each
                    // first row and is later handed to createBomVersion.
                    Map<String, Integer> check = new HashMap<>(0);
                    List<String> judgeSame = new ArrayList<String>(10);
                    List<Integer> idxs = new ArrayList<Integer>(0);
                    // Both sets hold keys that join the product entry id and a group number, so
                    // groups are told apart per product entry; the first gets every group used,
                    // the second only groups with a key row.
                    Set<String> chkHasKeyGroupNoAllSet = new HashSet<>(16);
                    Set<String> chkHasKeyGroupNoSet = new HashSet<>(16);
                    Set<Long> bomEntryIdSet = new HashSet<>(16);
                    // Each failed check adds one message and moves on with continue, so a product
                    // entry is reported only for its first failed check at that level.
                    for (int i = 0; i < pentrys.size(); i++) {
                        DynamicObject entry = pentrys.get(i);
                        DynamicObject bom = entry.getDynamicObject("pentrybom");
                        DynamicObject bomType = entry.getDynamicObject("bomtype");
                        String versionCtr = entry.getString("entryversioncontrol");
                        long pbomPK = ECNUtil.getDynamicObjectId(bom);
                        // Rows with version control D may have no BOM; every other row needs a BOM
                        // with a positive id.
                        if (!"D".equals(versionCtr) && pbomPK <= 0) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在。", "ECNNewSubmitValidator_22", "mmc-pdm-opplugin"), i + 1));
                            continue;
                        }
                        if (bomType == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，BOM类型必录。", "ECNNewSubmitValidator_54", "mmc-pdm-opplugin"), i + 1));
                            continue;
                        }
                        if (bom != null) {
                            // When a BOM is chosen, the row's BOM type must be the same record as
                            // the type held on that BOM.
                            if (!bomType.getPkValue().equals(bom.getDynamicObject("type").getPkValue())) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，BOM类型与BOM对应的类型不一致。", "ECNNewSubmitValidator_55", "mmc-pdm-opplugin"), i + 1));
                                continue;
                            }
                        }

                        String bomnumber = null;
                        if (null != bom) {
                            bomnumber = bom.getString("number");
                        }
                        DynamicObject product = entry.getDynamicObject("proentrymaterial");
                        DynamicObject mater = entry.getDynamicObject("proentrymaterialid");
                        if (product == null && mater == null) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s：产品信息中第%2$s条产品分录，没有录入产品物料信息。", "ECNNewSubmitValidator_23", "mmc-pdm-opplugin"), billNo, i + 1));
                            continue;
                        }
                        // The material falls back to the product's masterid when only the product
                        // is filled.
                        if (mater == null && product != null) {
                            mater = product.getDynamicObject("masterid");
                        }
                        if (mater != null) {
                            String pMaterPK = mater.getString("id");
                            String materialNum = mater.getString("number");
                            Date pentryvaliddate = entry.getDate("pentryvaliddate");
                            if (pentryvaliddate == null) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，生效日期为空", "ECNNewSubmitValidator_3", "mmc-pdm-opplugin"), i + 1));
                                continue;
                            }
                            String entryversioncontrol = entry.getString("entryversioncontrol");
                            DynamicObject pentryoldversion = entry.getDynamicObject("pentryoldversion");
                            DynamicObject pentrynewversion = entry.getDynamicObject("pentrynewversion");
                            // Version control C and D both need a new version; for D this means
                            // the new version used in the duplicate key below is always set.
                            if (pentrynewversion == null && (entryversioncontrol.equals("C") || entryversioncontrol.equals("D"))) {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，请填写'新版本'", "ECNNewSubmitValidator_4", "mmc-pdm-opplugin"), i + 1));
                                continue;
                            }
                            if (entryversioncontrol.equals("B")) {
                                // For example, rows 2 and 5 with the same material and version
                                // control B: row 2 is stored, row 5 gets an error naming rows 2
                                // and 5, and only index 1 goes to idxs.
                                String key = pMaterPK + "+" + materialNum;
                                Object value = check.get(key);
                                if (value != null) {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录、第%2$s条产品分录【%3$s】产品编码相同，不能同时进行顺延版本变更。", "ECNNewSubmitValidator_24", "mmc-pdm-opplugin"), check.get(key), (i + 1), materialNum));
                                    continue;
                                } else {
                                    check.put(key, i + 1);
                                    idxs.add(i);
                                }
                            }

                            //存在初始版本，产品编码，新版本相同的分录，提示修改
                            if ("D".equals(versionCtr)) {
                                // A missing auxiliary property is an error only when the material
                                // uses auxiliary properties; otherwise the row goes on.
                                DynamicObject bomauxproperty = entry.getDynamicObject("bomauxproperty");
                                if (null == bomauxproperty) {
                                    Boolean isuseauxpty = (Boolean) mater.get("isuseauxpty");
                                    if (isuseauxpty) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，辅助属性不存在,请填写。", "ECNNewSubmitValidator_25", "mmc-pdm-opplugin"), i + 1));
                                        continue;
                                    }
                                }

                                String productid = String.valueOf(mater.getPkValue());
                                String newVersionid = "";
                                if (null != pentrynewversion) {
                                    newVersionid = String.valueOf(pentrynewversion.getPkValue());
                                }
                                // The key joins the material id and new version id without a
                                // separator, and a second D row with the same key is rejected.
                                String productVersionKey = productid + newVersionid;
                                if (judgeSame.contains(productVersionKey)) {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，存在初始版本，产品编码，新版本相同的分录，请修改。", "ECNNewSubmitValidator_26", "mmc-pdm-opplugin"), i + 1));
                                    continue;
                                } else {
                                    judgeSame.add(productVersionKey);
                                }
                            }


                            //BOM类型不允许版本同时有效时，顺延版本的生效日期不能早于初始版本的生效日期
                            if (bom != null && !"D".equals(versionCtr)) {

                                DynamicObject bomtype = bom.getDynamicObject("type");
                                if (bomtype != null && pentryoldversion != null) {
                                    // The BOM type is loaded from cache to read isversionvalid; if
                                    // that flag is off, a version control B row must not take
                                    // effect before the effectdate of its old version.
                                    DynamicObject newtype = BusinessDataServiceHelper
                                            .loadSingleFromCache(bomtype.getPkValue(), "mpdm_bomtype");
                                    //BOM类型的版本有效设置
                                    if (!newtype.getBoolean("isversionvalid") && !entryversioncontrol.equals("A") && entryversioncontrol.equals("B")) {
                                        Date oldvaliddate = pentryoldversion.getDate("effectdate");//初始版本生效日期
                                        // For example, an old version effective from the 10th and
                                        // a row effective from the 9th gives a result below zero
                                        // and is rejected; taking effect on the 10th itself is
                                        // allowed.
                                        if (pentryvaliddate.compareTo(oldvaliddate) < 0) {//生效时间小于旧版本时间
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，所属BOM类型不允许版本同时有效，且生效时间小于旧版本的生效时间，不允许变更，请修改版本生效时间！", "ECNNewSubmitValidator_7", "mmc-pdm-opplugin"), i + 1));
                                            continue;
                                        }
                                    }
                                }
                            }


                            //同一BOM是否存在其他暂存或已审核的工程变更单
                            QFilter qFilterBom = new QFilter("pentry.pentrybom", "=", pbomPK);
                            QFilter qFilterStatus = new QFilter("billstatus", "=", "B");
                            QFilter qFilterStatus2 = new QFilter("billstatus", "in", statusEmunSet);
                            QFilter qFilterBillNo = new QFilter("billno", "!=", billNo);

                            QFilter qFilter1 = (qFilterStatus2.copy()).and(qFilterBom).and(qFilterBillNo);//状态为【暂存/已审核】，BOM相同，且不是当前工程变更单

                            QFilter qFilter3 = new QFilter("pentry.proentrymaterialid", "=", Long.parseLong(pMaterPK));
                            QFilter qFilter4 = new QFilter("pentry.entryversioncontrol", "=", "B");//顺延版本
                            QFilter qFilter5 = qFilterStatus.copy();

                            qFilter3 = qFilter3.and(qFilter4).and(qFilter5);

                            // Only the first match is reported and the error doesn't end the row,
                            // so the component checks still run.
                            DynamicObjectCollection sameDatas = QueryServiceHelper.query("pdm_bom_eco", "org.name orgName, id, billno", new QFilter[]{qFilter1});
                            // D rows are exempt from this check even when the query finds matches.
                            if (sameDatas != null && !sameDatas.isEmpty() && !"D".equals(versionCtr)) {
                                DynamicObject data = sameDatas.get(0);
                                String orgname = data.getString("orgName");
                                String ecnbillno = data.getString("billno");
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("BOM编号%1$s在组织【%2$s】下存在“未审核”状态的工程变更单%3$s，请先进行处理。", "ECNNewSubmitValidator_8", "mmc-pdm-opplugin"), bomnumber, orgname, ecnbillno));
                            }
                            // The product entry links to its change BOM by id; an empty or "0" id
                            // is reported as missing component entries.
                            String ecnbomid = MMCUtils.getDynamicObjectStringData(entry, "ecobomid");
                            if (!StringUtils.isEmpty(ecnbomid) && !"0".equals(ecnbomid)) {
                                // The change BOM is loaded once per product entry; if it isn't
                                // found, the error is added and break ends all remaining product
                                // entries of this bill.
                                DynamicObject pEntryBOMDO = BusinessDataServiceHelper.loadSingle(Long.parseLong(ecnbomid), "pdm_ecobom");
                                DynamicObjectCollection entrys = pEntryBOMDO == null ? null : pEntryBOMDO.getDynamicObjectCollection("entry");
                                // An existing change BOM with no component rows is reported, and
                                // groupNoValidate still runs on the empty collection.
                                if (entrys != null && entrys.isEmpty()) {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，其组件分录为空，请维护。","ECNNewSubmitValidator_11", "mmc-pdm-opplugin"), i + 1));
                                }
                                if (entrys != null) {
                                    DynamicObject ecoType = entry.getDynamicObject("ecotype");
                                    // When the change type doesn't allow editing these key kinds,
                                    // a relation or group key flag with no number is cleared on
                                    // the row instead of being reported.
                                    boolean isEditRefKeyType = EcoUtils.isEditMode(ecoType,"refkeytype");
                                    boolean isEditGroupKeyType = EcoUtils.isEditMode(ecoType,"groupkeytype");
                                    // index always equals j + 1, so messages show 1-based
                                    // component row numbers.
                                    Integer index = 0;
                                    for (int j = 0; j < entrys.size(); j++) {
                                        DynamicObject entryentity = entrys.get(j);
                                        index++;
                                        String entrymode = entryentity.getString("entrymode");
                                        if (StringUtils.isBlank(entrymode)) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，行标识为空。","ECNNewSubmitValidator_13", "mmc-pdm-opplugin"), i + 1, index));
                                            continue;
                                        }
                                        //不同组件类型的必录项不同
                                        String entrytype = entryentity.getString("entrytype");
                                        // Component type A needs a material in modes A and C, plus
                                        // a version when the BOM type uses versions; type B needs
                                        // a feature type in the same modes.
                                        if ("A".equals(entrytype)) {
                                            if (	   (StringUtils.equals("A",entrymode) || (StringUtils.equals("C",entrymode)))
                                                    && (entryentity.getDynamicObject("entrymaterial")== null && entryentity.getDynamicObject("entrymaterialid")==null) ) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，未录入组件编码。","ECNNewSubmitValidator_65", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }
                                            //BOM类型启用版本管理时，版本号必录
                                            if (bomType.getBoolean("isversion") && (StringUtils.equals("A",entrymode) || (StringUtils.equals("C",entrymode)))) {
                                                if (entryentity.getDynamicObject("entryversion") == null) {
                                                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，BOM类型开启版本管理，组件类型为库存时版本号必录。","ECNNewSubmitValidator_63", "mmc-pdm-opplugin"), i + 1, index));
                                                    continue;
                                                }
                                            }
                                        } else if ("B".equals(entrytype)) {
                                            if (   (StringUtils.equals("A",entrymode) || (StringUtils.equals("C",entrymode)))
                                                    && entryentity.getDynamicObject("featuretype")== null){
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，未录入特征类。", "ECNNewSubmitValidator_62", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }
                                        }

                                        String entryRefNo = entryentity.getString("entryrefno");
                                        String groupNo = entryentity.getString("entrygroupno");
                                        String estimateStatus = entryentity.getString("estimatestatus");
                                        if (entryentity.getBoolean("refkey") && PlatformUtils.isNullString(entryRefNo)) {
                                            if (isEditRefKeyType) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，勾选了关联主键，但未录入关联实施号。", "ECNNewSubmitValidator_48", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            } else {
                                                // The flag is cleared on the component row itself,
                                                // so later checks in this call, including the
                                                // duplicate relation key check, see it unchecked.
                                                entryentity.set("refkey", false);
                                            }
                                        }
                                        if (entryentity.getBoolean("groupkey") && PlatformUtils.isNullString(groupNo)) {
                                            if (isEditGroupKeyType) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，勾选了成组主键，但未录入成组号。", "ECNNewSubmitValidator_49", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            } else {
                                                entryentity.set("groupkey", false);
                                            }
                                        }
                                        // For example, a row with reference number R and estimate
                                        // status B adds R to refNoSet and refNoSetB; estimate
                                        // status A adds it to refNoSetA; status C adds it to
                                        // neither.
                                        if (!estimateStatus.equals("C") && !PlatformUtils.isNullString(entryRefNo)) {
                                            refNoSet.add(entryRefNo);
                                            if (estimateStatus.equals("B")) {
                                                refNoSetB.add(entryRefNo);
                                            } else {
                                                refNoSetA.add(entryRefNo);
                                            }
                                            //不勾选关联主键，可存在多个相同的关联实施号
                                            if (isEditRefKeyType && entryentity.getBoolean("refkey")) {
                                                // Set.add returns false when the number is already
                                                // present, which marks the second relation key row
                                                // with that number.
                                                if (!refNoRepeatSet.add(entryRefNo)) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，关联实施号%3$s，存在多个勾选的关联主键。", "ECNNewSubmitValidator_47", "mmc-pdm-opplugin"), i + 1, index, entryRefNo));
                                                    continue;
                                                }
                                                // A relation key row also needs an act time, and its
                                                // entry mode must be E.
                                                if (entryentity.getDate("acttime") == null) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，关联主键勾选的情况下，实施时间不允许为空。", "ECNNewSubmitValidator_46", "mmc-pdm-opplugin"), i + 1, index));
                                                    continue;
                                                }
                                                if (!"E".equals(entrymode)) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，关联主键只允许存在于失效行上。", "ECNNewSubmitValidator_60", "mmc-pdm-opplugin"), i + 1, index));
                                                    continue;
                                                }

                                            }
                                            //同一实施号不允许存在不同的变更类型
                                            if (ecoType != null) {
                                                // For example, a row with reference number R, change
                                                // type 7 and change BOM 100 stores {100: 7}; a later
                                                // row with R and change type 8 is rejected, even on
                                                // another bill.
                                                Map<Long, Long> oldEcoBomMap = refNoEcoTypeMap.get(entryRefNo);
                                                if (oldEcoBomMap == null) {
                                                    oldEcoBomMap = new HashMap<>(16);
                                                }
                                                Long oldEcotypeId = PlatformUtils.getFirstLongValueFromMap(oldEcoBomMap);
                                                if (!PlatformUtils.isNullLong(oldEcotypeId) && !oldEcotypeId.equals(ecoType.getLong("id"))) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施号[%3$s]存在不同的变更类型，不允许。", "ECNNewSubmitValidator_70", "mmc-pdm-opplugin"), i + 1, index, entryRefNo));
                                                    continue;
                                                }
                                                // The map is written back so a newly made inner map
                                                // is kept; the change BOM id also goes to
                                                // ecoBomIdSet for the check after the loop.
                                                oldEcoBomMap.put(Long.parseLong(ecnbomid),ecoType.getLong("id"));
                                                refNoEcoTypeMap.put(entryRefNo, oldEcoBomMap);
                                                ecoBomIdSet.add(Long.parseLong(ecnbomid));
                                            }
                                        }
                                        // Groups are recorded only when group keys can be edited,
                                        // so with editing off no missing-key error comes from
                                        // these sets.
                                        if (!estimateStatus.equals("C") && !PlatformUtils.isNullString(groupNo) && isEditGroupKeyType) {
                                            chkHasKeyGroupNoAllSet.add(PlatformUtils.getUnionString(entry.getPkValue(),groupNo));
                                            if (entryentity.getBoolean("groupkey")) {
                                                chkHasKeyGroupNoSet.add(PlatformUtils.getUnionString(entry.getPkValue(),groupNo));
                                            }
                                        }
                                        if (!PlatformUtils.isNullString(entryRefNo)) {
                                            // The bill is recorded for every non-empty reference
                                            // number that reaches this point, whatever its
                                            // estimate status, so the checks after the loop can
                                            // report on it.
                                            refNoRowMap.computeIfAbsent(entryRefNo, k -> new HashSet<>(16)).add(obj);
                                        }
                                        //行标识为A、C、E时校验组件物料、日期等信息
                                        if (StringUtils.equals("A", entrymode)
                                                || StringUtils.equals("C", entrymode)
                                                || StringUtils.equals("E", entrymode)) {

                                            DynamicObject entrymaterial = entryentity.getDynamicObject("entrymaterial");//物料
                                            DynamicObject entrymaterialid = entryentity.getDynamicObject("entrymaterialid");//物料
                                            DynamicObject entryversion = entryentity.getDynamicObject("entryversion");
                                            boolean isversion = bomType.getBoolean("isversion");
                                            if (entrymaterialid != null) {
                                                boolean materIsVersion = entrymaterialid.getBoolean("isenablematerialversion");

                                                if (entrymaterial != null) {

                                                    String attr = entrymaterial.getString("materialattr");
                                                    // A version is needed when the BOM type uses
                                                    // versions, the row has no version, and the material
                                                    // attribute is one of the three listed codes.
                                                    boolean attrNeedsVersion = (isversion && (entryversion == null) && (   ("10050".equals(attr))
                                                            || ("10020".equals(attr))
                                                            || (("10030".equals(attr)))));

                                                    //组件的物料属性是自制|委外|虚拟时，需填写版本号
                                                    if (attrNeedsVersion) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件“物料属性”为自制|委外|虚拟，请填写“版本号”。", "ECNNewSubmitValidator_28", "mmc-pdm-opplugin"), i + 1, index));
                                                        continue;
                                                    }
                                                }


                                                // Apart from the attribute rule, a material with
                                                // material versions turned on always needs a version
                                                // on the row.
                                                boolean materialNeedsVersion = (materIsVersion && (entryversion == null));
                                                if (materialNeedsVersion) {
                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件物料启用版本管理，请填写“版本号”。", "ECNNewSubmitValidator_29", "mmc-pdm-opplugin"), i + 1, index));
                                                    continue;
                                                }

                                            } else if ("A".equals(entryentity.getString("entrytype"))) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件类型为库存，但未录入组件物料信息。", "ECNNewSubmitValidator_52", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }
                                            if ("B".equals(entryentity.getString("entrytype")) && entryentity.get("featuretype") == null) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，组件类型为选项，但未录入特征类。", "ECNNewSubmitValidator_53", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }

                                            Date entryvaliddate = entryentity.getDate("entryvaliddate");
                                            if (entryvaliddate == null) {
                                                //组件分录.生效日期 不能为空
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，生效日期为空。", "ECNNewSubmitValidator_30", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }
                                            Date entryinvaliddate = entryentity.getDate("entryinvaliddate");
                                            if (entryinvaliddate == null) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，失效日期为空。", "ECNNewSubmitValidator_15", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }

                                            Date entryinvaliddatetrans = null;
                                            Date entryvaliddatetrans = null;
                                            try {
                                                // Formatting and parsing with yyyy-MM-dd keeps only
                                                // the calendar day, so a start at 18:00 and an end
                                                // at 08:00 on the same day compare as equal and
                                                // pass.
                                                entryinvaliddatetrans = sdf.parse(sdf.format(entryinvaliddate));
                                                entryvaliddatetrans = sdf.parse(sdf.format(entryvaliddate));
                                            } catch (ParseException e) {
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，%3$s", "ECNNewSubmitValidator_31", "mmc-pdm-opplugin"), i + 1, index, e.getMessage()));
                                                continue;
                                            }
                                            if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
                                                //组件分录.生效日期晚于组件分录.失效日期
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，其“组件分录.失效日期”＜“组件分录.生效日期”", "ECNNewSubmitValidator_16", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }

                                            if (StringUtils.equals("C", entrymode)) {
                                                Long entrybomentryid = entryentity.getLong("entrybomentryid");//组件所属BOM分录的主键
                                                // A mode C row is matched to the mode B row with the
                                                // same BOM entry id, which holds the values before
                                                // the change.
                                                Optional<DynamicObject> optional = entrys.stream().filter(f -> "B".equals(f.getString("entrymode")) && Objects.equals(entrybomentryid, f.getLong("entrybomentryid"))).findFirst();
                                                if (optional.isPresent()) {//存在
                                                    DynamicObject dynamicObject = optional.get();
                                                    Date entryvaliddateBefore = dynamicObject.getDate("entryvaliddate");
                                                    // The new effective date, passed through
                                                    // ECNNewUtil.setDateSubOne, is compared with the
                                                    // before row's effective date; a before row with no
                                                    // effective date skips the check.
                                                    if (entryvaliddateBefore != null && ECNNewUtil.setDateSubOne(entryvaliddate).compareTo(entryvaliddateBefore) < 0) {
                                                        //变更后生效时间早于变更前生效时间，不允许
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，变更后生效时间早于变更前组件生效时间。", "ECNNewSubmitValidator_34", "mmc-pdm-opplugin"), i + 1, index));
                                                        continue;
                                                    }
                                                }
                                            }

                                            Long ecoBomEntryId = entryentity.getLong("id");

                                            boolean isExistsECN = false;
                                            // The continuous-point lookup runs once per component
                                            // row, and only when the parameter is on.
                                            if (isOpenCP) {
                                                isExistsECN = chekIsExistsContinuesEcn(ecoBomEntryId);
                                            }

                                            if (StringUtils.equals("E", entrymode) ||
                                                    StringUtils.equals("B", entrymode) ||
                                                    StringUtils.equals("C", entrymode)) {
                                                Date acttime = entryentity.getDate("acttime");
                                                // For modes B and E, an act time on or before the
                                                // component's effective date is an error unless the
                                                // parameter is on and the row has a continuous-point
                                                // bill; mode C is exempt from this part.
                                                if ((StringUtils.equals("B", entrymode) || StringUtils.equals("E", entrymode)) && acttime != null && acttime.compareTo(entryvaliddate) <= 0) {
                                                    if (!isOpenCP) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于组件生效时间。", "ECNNewSubmitValidator_35", "mmc-pdm-opplugin"), i + 1, index));
                                                        continue;
                                                    } else if (!isExistsECN) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于组件生效时间。", "ECNNewSubmitValidator_35", "mmc-pdm-opplugin"), i + 1, index));
                                                        continue;
                                                    }
                                                }
                                                // An act time after the invalid date follows the
                                                // same rule for modes B, C and E.
                                                if (acttime != null && acttime.compareTo(entryinvaliddate) > 0) {
                                                    //实施时间不能大于失效时间
                                                    if (!isOpenCP) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于组件失效时间。", "ECNNewSubmitValidator_33", "mmc-pdm-opplugin"), i + 1, index));
                                                        continue;
                                                    } else if (!isExistsECN) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于组件失效时间。", "ECNNewSubmitValidator_33", "mmc-pdm-opplugin"), i + 1, index));
                                                        continue;
                                                    }

                                                }
                                            }

                                            if (StringUtils.equals("E", entrymode)) {
                                                Long bomentryId = entryentity.getLong("entrybomentryid");

                                                if (!PlatformUtils.isNullLong(bomentryId)) {
                                                    Set<Long> mftBomEntryIdSet = new HashSet<>(16);
                                                    mftBomEntryIdSet.add(bomentryId);
                                                    // Another bill that already disables the same BOM
                                                    // entry blocks this one, and its bill number is
                                                    // named in the message.
                                                    String otherEcnBillNo = EcoUtils.getAduitEcnBill(mftBomEntryIdSet, dObjecrt.getLong("id"), entrymode);
                                                    if (otherEcnBillNo != null && !"".equals(otherEcnBillNo)) {
                                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为[%3$s]。", "ECNNewSubmitValidator_68", "mmc-pdm-opplugin"), i + 1, index, otherEcnBillNo));
                                                        continue;
                                                    }

                                                    //关联实施号不能与连续断点变更单重复
                                                    if (!PlatformUtils.isNullString(entryRefNo)) {
                                                        // A continuous-point bill for the same BOM entry
                                                        // that uses the same reference number is also
                                                        // reported by its bill number.
                                                        Map<Long, String> chkRefPointMaps = EcoUtils.getRefNoContinuPointEcnData(entryRefNo, mftBomEntryIdSet, dObjecrt.getLong("id"));
                                                        if (chkRefPointMaps != null && chkRefPointMaps.get(bomentryId) != null) {
                                                            String otherEcnNo = chkRefPointMaps.get(bomentryId);
                                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，对应的连续断点变更单%3$s存在相同的关联实施号,不允许。", "ECNNewSubmitValidator_69", "mmc-pdm-opplugin"), i + 1, index, otherEcnNo));
                                                            continue;
                                                        }
                                                    }


                                                    //实施时间需在BOM分录最新组件的有效期内
                                                    Map<Long, DynamicObject> mftBomEntryDataMap = EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
                                                    DynamicObject mftentry = mftBomEntryDataMap == null ? null : mftBomEntryDataMap.get(bomentryId);
                                                    if (mftentry != null) {
                                                        Date acttime = entryentity.getDate("acttime");
                                                        // The dates are replaced by the latest stored
                                                        // component's dates, so here the act time is checked
                                                        // against the live BOM entry, not the values typed
                                                        // on the row.
                                                        entryvaliddate = mftentry.getDate("entryvaliddate");
                                                        entryinvaliddate = mftentry.getDate("entryinvaliddate");
                                                        if (acttime != null && acttime.compareTo(entryvaliddate) <= 0) {
                                                            if (!isOpenCP) {
                                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。", "ECNNewSubmitValidator_66", "mmc-pdm-opplugin"), i + 1, index));
                                                                continue;
                                                            } else if (!isExistsECN) {
                                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。", "ECNNewSubmitValidator_66", "mmc-pdm-opplugin"), i + 1, index));
                                                                continue;
                                                            }

                                                        }
                                                        if (acttime != null && acttime.compareTo(entryinvaliddate) > 0) {
                                                            if (!isOpenCP) {
                                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。", "ECNNewSubmitValidator_67", "mmc-pdm-opplugin"), i + 1, index));
                                                                continue;
                                                            } else if (!isExistsECN) {
                                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。", "ECNNewSubmitValidator_67", "mmc-pdm-opplugin"), i + 1, index));
                                                                continue;
                                                            }

                                                        }
                                                    }

                                                }
                                            }
                                            DynamicObjectCollection qtyentry = entryentity.getDynamicObjectCollection("qtyentry");
                                            String entryqtytype = MMCUtils.getDynamicObjectStringData(entryentity, "entryqtytype");
                                            // Quantity type C, compared without case, needs at
                                            // least one row in qtyentry.
                                            if ("C".equalsIgnoreCase(entryqtytype) && (qtyentry == null || qtyentry.isEmpty())) {
                                                //“用量类型”为阶梯时，阶梯用量分录不能为空
                                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s行产品分录，第%2$s行组件分录，“用量类型”为阶梯时，阶梯用量分录不能为空。", "ECNNewSubmitValidator_17", "mmc-pdm-opplugin"), i + 1, index));
                                                continue;
                                            }

                                            // index - 1 is passed because workstationEmtryVal adds
                                            // one back for its message; its errors don't stop the
                                            // rest of this row's checks.
                                            workstationEmtryVal(obj, entryentity, index - 1);
                                            if (entrymaterialid != null) {// 物料基本
                                                // Rows whose mode is one of the three listed enum
                                                // values don't need the material's auxiliary
                                                // property.
                                                if (!ECOEntryModeEnum.BCHANGE.getValue().equalsIgnoreCase(entrymode)
                                                        && !ECOEntryModeEnum.DELETE.getValue().equalsIgnoreCase(entrymode)
                                                        && !ECOEntryModeEnum.DISABLE.getValue().equalsIgnoreCase(entrymode)) {
                                                    Boolean entryIsUseAUXPTY = MMCUtils.getDynamicObjectBooleanData(entrymaterialid, "isuseauxpty");
                                                    if (entryIsUseAUXPTY) {
                                                        Object entryAUXPTY = MMCUtils.getDynamicObjectData(entryentity, "entryauxproperty");
                                                        if (entryAUXPTY == null) {
                                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件,已启用辅助属性,请填写辅助属性。", "ECNNewSubmitValidator_32", "mmc-pdm-opplugin"), i + 1, index));
                                                            continue;
                                                        }
                                                    }
                                                }
                                            }

                                            // Only rows that reach this point are gathered for the
                                            // unfinished-evaluation check after the product loop.
                                            Long bomentryId = entryentity.getLong("entrybomentryid");
                                            if (!PlatformUtils.isNullLong(bomentryId)) {
                                                bomEntryIdSet.add(bomentryId);
                                            }
                                        }
                                    }
                                    // Runs once per product entry, after its component rows, and
                                    // looks at every component row, including those that failed
                                    // earlier checks.
                                    this.groupNoValidate(entry, entrys, obj);
                                }
                                else {
                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，其组件分录为空，请维护。","ECNNewSubmitValidator_11", "mmc-pdm-opplugin"), i + 1));
                                    break;
                                }
                            } else {
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，其组件分录为空，请维护。","ECNNewSubmitValidator_11", "mmc-pdm-opplugin"), i + 1));
                            }
                        }
                    }

                    if (!chkHasKeyGroupNoAllSet.isEmpty()) {
                        for (String groups : chkHasKeyGroupNoAllSet) {
                            // For example, group G used on two rows of a product entry with the
                            // group key checked on neither is in the first set only and gives one
                            // error naming G.
                            if (!chkHasKeyGroupNoSet.contains(groups)) {
                                String groupno = PlatformUtils.getGroupNo(groups);
                                this.addErrorMessage(obj,String.format(ResManager.loadKDString("成组号【%1$s】不存在成组主键。", "ECNNewSubmitValidator_51", "mmc-pdm-opplugin"), groupno));
                            }
                        }
                    }

                    //仅关闭连续断点时才做校验
                    if (!isOpenCP && !bomEntryIdSet.isEmpty()) {
                        Long ecnId = dObjecrt.getLong("id");
                        Map<String, Object> otherEcnMap = EcoUtils.getEcnBomEntryNoEnd(bomEntryIdSet, ecnId);
                        if (otherEcnMap != null && !otherEcnMap.isEmpty()) {
                            String otherEcnBillNo = (String) otherEcnMap.get("ecobillno");
                            String entrydesc = (String) otherEcnMap.get("entrydesc");
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("BOM分录【%1$s】存在未评估完毕的其它变更单【%2$s】数据，请先完成评估后再提交。", "ECNNewSubmitValidator_64", "mmc-pdm-opplugin"), entrydesc, otherEcnBillNo));
                            continue;
                        }
                    }

                    // This error list covers every bill checked so far; only this bill's errors
                    // stop its version creation and submission.
                    ValidateResult res = this.getValidateResult();
                    List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
                    if (errorInfos.stream().noneMatch(err -> err.getDataEntityIndex() == obj.getDataEntityIndex())) {
                        // The version is created only for the first row of each material with
                        // version control B; createBomVersion itself skips rows that already have
                        // a new version.
                        if (!idxs.isEmpty()) {
                            createBomVersion(idxs, pentrys, billNo, obj);
                        }
                        // The error check was made once before both calls, so an error from
                        // createBomVersion doesn't stop pentrySubmit for the same bill.
                        pentrySubmit(pentrys, obj, submitObjTem);
                    }
                }

            }
            // These checks run once over all bills after the loop; errors go to every bill
            // recorded for each reference number.
            if (!refNoSet.isEmpty()) {
                //校验关联实施号的评估状态
                if (!refNoSetA.isEmpty()) {
                    // The A and B sets are looked up separately with the same call and report the
                    // same text under different message keys.
                    Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetA, false);
                    if (!existEndSet.isEmpty()) {
                        for (String refNo : existEndSet) {
                            // A reference number returned by the lookup that no bill recorded
                            // produces no message.
                            for (ExtendedDataEntity obj : refNoRowMap.getOrDefault(refNo, new HashSet<>(0))) {
                                //状态已评估的实施号不允许提交。
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("关联实施号【%1$s】已存在评估完成的数据，不允许录入。", "ECNNewSubmitValidator_43", "mmc-pdm-opplugin"), refNo));
                            }
                        }
                    }
                }

                if (!refNoSetB.isEmpty()) {
                    Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetB, false);
                    if (!existEndSet.isEmpty()) {
                        for (String refNo : existEndSet) {
                            for (ExtendedDataEntity obj : refNoRowMap.getOrDefault(refNo, new HashSet<>(0))) {
                                //状态已评估的实施号不允许提交。
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("关联实施号【%1$s】已存在评估完成的数据，不允许录入。", "ECNNewSubmitValidator_56", "mmc-pdm-opplugin"), refNo));
                            }
                        }
                    }
                }

                //校验当前实施号的变更类型是否为唯一的（除当前变更）
                Map<String, Map<Long, Long>> otherRefNoEcoTypeMap = EcoUtils.getRefnoEcoTypeMap(refNoSet,ecoBomIdSet);
                if (otherRefNoEcoTypeMap != null && !otherRefNoEcoTypeMap.isEmpty()) {
                    for (Map.Entry<String, Map<Long, Long>> otherRefNoEcoTypes : otherRefNoEcoTypeMap.entrySet()) {
                        String refNo = otherRefNoEcoTypes.getKey();
                        // Reference numbers that gave no change type in this call are skipped.
                        Map<Long, Long> ecoBomDataMap = refNoEcoTypeMap.get(refNo);
                        if (ecoBomDataMap == null)
                            continue;
                        Long currentEcoTypeId = PlatformUtils.getFirstLongValueFromMap(ecoBomDataMap);

                        Map<Long, Long> otherEcoBomDataMap = otherRefNoEcoTypes.getValue();
                        for (Map.Entry<Long, Long> otherEcoBomData : otherEcoBomDataMap.entrySet()) {
                            Long ecoBomId = otherEcoBomData.getKey();
                            Long ecoTypeId = otherEcoBomData.getValue();
                            // A stored change type of null or 0 is ignored, and so is a change BOM
                            // already present in this call's map for that reference number.
                            if (ecoTypeId != null && !ecoTypeId.equals(0L) && !currentEcoTypeId.equals(ecoTypeId)) {
                                if (!ecoBomDataMap.containsKey(ecoBomId)) {//不包含该分录则报错
                                    for (ExtendedDataEntity obj : refNoRowMap.getOrDefault(refNo, new HashSet<>(0))) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("关联实施号[%1$s]对应的变更类型不唯一，不允许。", "ECNNewSubmitValidator_71", "mmc-pdm-opplugin"), refNo));
                                    }
                                    // One error per reference number and bill is enough; the
                                    // break leaves only the inner loop.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            logger.info("ECNNewSubmitValidator进入时间last："+new Date());
        }
    }

    /**
     * 提交BOM对象
     *
     * @param pentrys
     * @param enobj
     */
    private void pentrySubmit(DynamicObjectCollection pentrys, ExtendedDataEntity enobj, DynamicObject submitObjTem) {
        // Only product entries with version control D have their change BOM submitted; if none
        // exist, nothing is loaded or run.
        List<Long> list = new ArrayList<>(16);
        for (DynamicObject obj : pentrys) {
            String controlVersion = obj.getString("entryversioncontrol");
            if ("D".equals(controlVersion)) {
                Long ecobomid = obj.getLong("ecobomid");
                list.add(ecobomid);
            }
        }
        if (!list.isEmpty()) {
            DynamicObject[] col = BusinessDataServiceHelper.load(list.toArray(new Object[list.size()]),
                    submitObjTem.getDynamicObjectType());
            // The submit operation runs on the loaded pdm_ecobom records; a non-empty message from
            // PlatformUtils.getErrorMsg is added to the bill as one error.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "pdm_ecobom", col, null);
            String submitErrorMsg = PlatformUtils.getErrorMsg(result);
            if (submitErrorMsg != null && !"".equals(submitErrorMsg)) {
                this.addErrorMessage(enobj, submitErrorMsg);
                return;
            }

        }

    }

    /**
     * 创建BOM新版本
     *
     * @param idxs
     * @param pentrys
     * @param ecnbillno
     */
    public void createBomVersion(List<Integer> idxs, DynamicObjectCollection pentrys, String ecnbillno, ExtendedDataEntity obj) {
        /*
         * 标志变量，如果有一个版本没创建成功，之前创建的版本都删除
         */
        boolean flag = true;
        /*
         * 已创建的新版本集合，创建失败时统一删除
         */
        List<DynamicObject> newversions = new ArrayList<>(idxs.size());
        // Walks the indices chosen in validate; rows with no material or with a new version set
        // are skipped.
        for (Integer k : idxs) {
            DynamicObject pentry = pentrys.get(k);
            DynamicObject product = pentry.getDynamicObject("proentrymaterial");
            DynamicObject mater = pentry.getDynamicObject("proentrymaterialid");
            DynamicObject pentrynewver = pentry.getDynamicObject("pentrynewversion");
            if ((product == null && mater == null) || pentrynewver != null) {
                logger.info("---ECNNewSubmitValidator.createBomVersion-----(product == null && mater == null) || pentrynewver!=null");
                continue;
            }
            if (mater == null) {
                mater = product.getDynamicObject("masterid");
            }
            DynamicObject bom = pentry.getDynamicObject("pentrybom");
            // The version is created for the BOM's creating organization and the row's material,
            // with the change bill number passed along.
            DynamicObject org = bom.getDynamicObject("createorg");
            DynamicObject pentrynewversion = null;
            try {
                pentrynewversion = BOMVersionUtil.autoCreateBOMVersion(org, mater, null, null, null, ecnbillno);
                logger.info("---ECNNewSubmitValidator.createBomVersion-----org=" + (org == null ? "" : org.getPkValue()) + ",mater=" + (mater == null ? "" : mater.getPkValue()) + ",ecnbillno=" + ecnbillno);
                logger.info("---ECNNewSubmitValidator.createBomVersion-----pentrynewversion=" + (pentrynewversion == null ? "" : pentrynewversion.getPkValue()));
            } catch (KDBizException exp) {
                logger.error(exp);
                flag = false;
                this.addErrorMessage(obj, exp.getMessage());
                break;
            }
            newversions.add(pentrynewversion);
        }
        // 创建失败时删除已创建的版本
        if (!flag && newversions.size() > 0) {
            DynamicObject pverson = newversions.get(0);
            if (pverson != null) {
                BusinessDataServiceHelper.delete(pverson.getDynamicObjectType(),
                        newversions.toArray(new DynamicObject[newversions.size()]));
            }
        }
    }

    /**
     * 校验工位的数量总和，不能大于组件数量
     */
    private void workstationEmtryVal(ExtendedDataEntity obj, DynamicObject entry, int rowIndex) {
        // Sums quantities per work center and reports when a sum goes above the component
        // quantity; it stops at the first error or missing work center.
        BigDecimal entryQty = entry.getBigDecimal("entryqty");
        DynamicObjectCollection workEntryCol = entry.getDynamicObjectCollection("workstationentry");
        if (workEntryCol == null) {
            return;
        }
        // For example, with entryqty 10 and three rows for the same work center at 4, 5 and 3, the
        // sums are 4 and 9, and adding 3 makes 12, which is above 10, so the error names that work
        // center.
        Map<String, BigDecimal> qytMap = new HashMap<>(100);
        for (int i = 0; i < workEntryCol.size(); i++) {
            DynamicObject workEntry = workEntryCol.get(i);
            DynamicObject workcenter = workEntry.getDynamicObject("workcenter");
            // 工作中心没有录入
            if (workcenter == null) {
                this.addErrorMessage(obj, String.format(
                        ResManager.loadKDString("组件分录第%1$s行，请填写工作中心。", "ECNNewSubmitValidator_36", "mmc-pdm-opplugin"),
                        rowIndex + 1));
                // A row without a work center ends the check, and later rows aren't looked at.
                return;
            }
            BigDecimal wokrEntryQyt = workEntry.getBigDecimal("workentryqty");
            String workcenterId = workcenter.getPkValue().toString();
            String workcenterNum = workcenter.getString("number");

            BigDecimal totolCount = qytMap.get(workcenterId);
            if (totolCount == null) {
                if (wokrEntryQyt.compareTo(entryQty) > 0) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "组件分录第%1$s行，工作中心[%2$s]数量总和大于组件数量，请重新配置。", "ECNNewSubmitValidator_37", "mmc-pdm-opplugin"),
                            rowIndex + 1, workcenterNum));
                    return;
                } else {
                    qytMap.put(workcenterId, wokrEntryQyt);
                }
            } else {
                BigDecimal count = totolCount.add(wokrEntryQyt);
                if (count.compareTo(entryQty) > 0) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "组件分录第%1$s行，工作中心[%2$s]数量总和大于组件数量，请重新配置。", "ECNNewSubmitValidator_37", "mmc-pdm-opplugin"),
                            rowIndex + 1, workcenterNum));
                    return;
                } else {
                    qytMap.put(workcenterId, count);
                }
            }
        }
    }
    /**
     * 相同的产品内一个成组只能存在一个主键.
     * @param pentry
     * @param entrys
     * @param enobj
     */
    public void groupNoValidate(DynamicObject pentry,DynamicObjectCollection entrys,ExtendedDataEntity enobj) {
        //成组号管理已关闭，不做任何校验
        if (PlatformUtils.isDisableGroupNo()) {
            return;
        }
        DynamicObject ecoType = pentry.getDynamicObject("ecotype");
        DynamicObject pmaterialid = pentry.getDynamicObject("proentrymaterialid");
        if (pmaterialid == null) {
            // The material number in messages comes from proentrymaterialid, or from the product's
            // masterid when that is empty.
            pmaterialid = pentry.getDynamicObject("proentrymaterial").getDynamicObject("masterid");
        }
        boolean isEditGroupKeyType = EcoUtils.isEditMode(ecoType,"groupkeytype");
        //map集合 key成组号   value组件分录.实施时间
        Map<String,Date> addMap = new HashMap<String,Date>(16);
        Map<String,Date> disableMap = new HashMap<String,Date>(16);
        boolean hasError = false;
        Set<String> existMulGroupKey = new HashSet<String>(16);
        //成组号对应的关联实施号
        Map<String,String> groupMap = new HashMap<String,String>(16);
        //成组号是否存在成组主键
        Map<String,Boolean> hasKeyMap = new HashMap<String,Boolean>(16);

        // For example, group G with a mode A row and a mode E row that holds the group key and an
        // act time passes; group H with only a mode A row fails the add-and-disable pairing.
        for (int j = 0; j < entrys.size(); j++) {
            DynamicObject  entryentity = entrys.get(j);
            String entrygroupno = entryentity.getString("entrygroupno");
            if (!PlatformUtils.isNullString(entrygroupno)) {
                String entryrefno = entryentity.getString("entryrefno");
                String entryMode = entryentity.getString("entrymode");
                Date actTime = entryentity.getDate("acttime");
                String keyString = entrygroupno;
                if ("A".equals(entryMode)) {
                    addMap.put(keyString, actTime);
                }else if ("E".equals(entryMode)) {
                    disableMap.put(keyString, actTime);
                }
                //是否存在成组主键，并且成组主键的实施时间不能为空
                boolean isGroupKey = entryentity.getBoolean("groupkey");
                // Every group starts as having no key, and any key row sets it to true.
                if (!hasKeyMap.containsKey(keyString)) {
                    hasKeyMap.put(keyString,false);
                }
                if (isGroupKey) {
                    hasKeyMap.put(keyString,true);
                    if (!"E".equals(entryMode)) {
                        this.addErrorMessage(enobj,String.format(
                                ResManager.loadKDString("产品物料[%1$s]下的成组号[%2$s]的成组主键必须在失效行上，请修改。", "ECNNewSubmitValidator_58", "mmc-pdm-opplugin"),
                                pmaterialid.getString("number"),entrygroupno));
                        hasError = true;
                    }
                    //成组号不能存在多个成组主键
                    if (!existMulGroupKey.add(keyString)) {
                        this.addErrorMessage(enobj,String.format(
                                ResManager.loadKDString("产品物料[%1$s]下的成组号[%2$s]存在多个成组主键，请修改。", "ECNNewSubmitValidator_42", "mmc-pdm-opplugin"),
                                pmaterialid.getString("number"),entrygroupno));
                        hasError = true;
                    }
                    if (actTime == null) {
                        this.addErrorMessage(enobj,String.format(
                                ResManager.loadKDString("产品物料[%1$s]下的第[%2$s]行数据为成组主键，但是实施时间为空，请修改。", "ECNNewSubmitValidator_45", "mmc-pdm-opplugin"),
                                pmaterialid.getString("number"),j + 1));
                        hasError = true;
                    }
                }
                //同一成组号只能对应一个关联实施号
                if (!PlatformUtils.isNullString(entryrefno)) {
                    // Each row compares with the reference number last stored for its group, then
                    // replaces it, so every change between rows is reported.
                    if (groupMap.containsKey(keyString)) {
                        String oldEntryrefno = groupMap.get(keyString);
                        if (!oldEntryrefno.equals(entryrefno)) {
                            this.addErrorMessage(enobj,String.format(
                                ResManager.loadKDString("产品物料[%1$s]下的第[%2$s]行数据的成组号[%3$s]存在多个关联实施号，请修改。", "ECNNewSubmitValidator_57", "mmc-pdm-opplugin"),
                                pmaterialid.getString("number"),j + 1,entrygroupno));
                            hasError = true;
                        }
                    }
                    groupMap.put(keyString, entryrefno);
                }

            }
        }



        // After any row-level error the pairing checks are skipped.
        if (hasError) {
            //前面已有错误，不再进行新旧分录的判断。
            return;
        }
        //判断成组号是否存在成组主键行
        if(isEditGroupKeyType) {
            for (Map.Entry<String, Boolean> datas :hasKeyMap.entrySet()) {
                if (!datas.getValue()) {
                    String keyString = datas.getKey();
                    this.addErrorMessage(enobj,String.format(
                            ResManager.loadKDString("产品物料[%1$s]下的成组号[%2$s]没有成组主键行。", "ECNNewSubmitValidator_59", "mmc-pdm-opplugin"),
                            pmaterialid.getString("number"),keyString));
                    hasError = true;
                }
            }
        }

        // Every group with an added row needs a disabled row; a failure here stops the reverse
        // check.
        for(Map.Entry<String, Date> addEntrys :addMap.entrySet()) {
            String keyString = addEntrys.getKey();
            if (!disableMap.containsKey(keyString)) {
                this.addErrorMessage(enobj,String.format(
                        ResManager.loadKDString("产品物料[%1$s]下的成组号[%2$s]没有同时存在新增与失效的组件数据。", "ECNNewSubmitValidator_38", "mmc-pdm-opplugin"),
                        pmaterialid.getString("number"),keyString));
                hasError = true;
            }
        }

        if (hasError) {
            //前面已有错误，不再进行新旧分录的判断。
            return;
        }
        // The reverse direction, a disabled row without an added row, is reported with the same
        // message.
        for(Map.Entry<String, Date> disableEntrys :disableMap.entrySet()) {
            String keyString = disableEntrys.getKey();
            if (!addMap.containsKey(keyString)) {
                this.addErrorMessage(enobj,String.format(
                        ResManager.loadKDString("产品物料[%1$s]下的成组号[%2$s]没有同时存在新增与失效的组件数据。", "ECNNewSubmitValidator_38", "mmc-pdm-opplugin"),
                        pmaterialid.getString("number"),keyString));
            }
        }



    }

    private Long getEcoBomId(String keyString) {
        return PlatformUtils.getEcoBomId(keyString);
    }
    private String getGroupNo(String keyString) {
        return PlatformUtils.getGroupNo(keyString);
    }

    /**
     * Builds a comma-separated field list for queries on change BOM entries; each name is followed
     * by a space.
     */
    public static String getEcoBomEntryDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(" entryid ");
        sb.append(",entrymode ");
        sb.append(",entrymaterial ");
        sb.append(",ecobomid ");
        sb.append(",acttime ");
        sb.append(",entrygroupno ");
        sb.append(",groupkey ");
        sb.append(",refkey ");
        sb.append(",entryrefno ");//实施号
        return sb.toString();
    }

    /**
     * 判断该分录是否存在连续断点的工程变更单
     * @param ecoBillEntryId 当前工程变更单的分录id
     * @return true 存在
     */
    private boolean chekIsExistsContinuesEcn(Long ecoBillEntryId) {
        // Asks EcoUtils.getContinuityEcnIdMap about this one component row; any non-empty result
        // counts as an existing continuous-point bill.
        Set<Long> ecoBomEntryIdSet = new HashSet<>(2);
        ecoBomEntryIdSet.add(ecoBillEntryId);
        Map<Long, Set<Long>> ecnMap = EcoUtils.getContinuityEcnIdMap(ecoBomEntryIdSet);
        return (ecnMap != null && !ecnMap.isEmpty());
    }

}
