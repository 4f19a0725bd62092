/*
 * Blocks auditing of engineering change bills whose product entries fail checks, adding error
 * messages to the offending bill. For each bill in the batch it walks the product entries in
 * order. It checks BOM add permission for version-control "D" entries, loads the linked pdm_ecobom
 * record and scans its component entries. Component BOM entry ids are shared across every bill of
 * one validate call, so two bills that list the same BOM entry cannot be audited together, while
 * repeats inside one bill pass. A failure that breaks out skips the remaining product entries of
 * that bill, but the next bill is still checked.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class ECNNewAuditValidator extends AbstractValidator {

    /**
     * Used only to log the elapsed milliseconds of an audit validation.
     */
    private static final Log logger = LogFactory.getLog(ECNNewAuditValidator.class);

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Any other operation key passes with no checks and no timing log.
        if("audit".equals(operate)){
            ExtendedDataEntity[] objs =  this.getDataEntities();
            long startTime = System.currentTimeMillis();
            // 记录变更单中已存在的bomentryid，校验不允许存在相同bomentryid
            Set<Long> bomentryIdSet = new HashSet<>(16);
            // Holds the bill number that first recorded each BOM entry id, so a later repeat can
            // name the other bill. It is filled only when the set accepted the id, so the first
            // bill is never overwritten.
            Map<Long, String> bomEntryEcoBillMap = new HashMap<>(16);
            for(ExtendedDataEntity obj:objs) {
                DynamicObject dObject = obj.getDataEntity();
                String ecoBillNo = dObject.getString("billno");
                DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                //判断当前组织有没有创建BOM的权限
                DynamicObject ecnorg = dObject.getDynamicObject("org");
                // Cleared when a component check fails, so that after the inner component loop
                // breaks, the product-entry loop breaks too.
                boolean flag = true;
                // Taken once per bill and compared with full time of day, so an invalid date of
                // today at 00:00 is earlier than a check made at 10:30 today and fails.
                Date neweffectdate = new Date();
                for (int k = 0; k < pentrys.size(); k++) {
                    DynamicObject pentry = pentrys.get(k);
                    String entryversioncontrol = pentry.getString("entryversioncontrol");
                    if (StringUtils.equals(entryversioncontrol, "D")) {
                        // A permission failure leaves flag true but still breaks, so later product
                        // entries of this bill are skipped; the error message was already added
                        // inside checkBomAddAuth.
                        if(!checkBomAddAuth(ecnorg,obj,k)){
                            break;
                        }
                    }
                    DynamicObject pbom = pentry.getDynamicObject("pentrybom");
                    // Product entries without a BOM skip all checks below, including the
                    // empty-component error.
                    if (pbom == null) {
                        continue;
                    }
                    String ECNVersion = pentry.getString("pentryecn");
                    Long pbomPk = (Long) pbom.getPkValue();
                    BOMBean bomBean = new BOMBean(pbomPk);

                    String ecobomid = pentry.getString("ecobomid");
                    if(!(StringUtils.isEmpty(ecobomid)||"0".equals(ecobomid))) {
                        // One record load per product entry that has a linked component record.
                        DynamicObject pEntryBOMDO = BusinessDataServiceHelper.loadSingle(ecobomid, "pdm_ecobom");
                        DynamicObjectCollection entrys = pEntryBOMDO == null ? null : pEntryBOMDO.getDynamicObjectCollection("entry");
                        // A missing record and an empty entry collection both report the same row
                        // error, numbered k+1 so the first product entry shows as row 1.
                        if(entrys!=null&&entrys.isEmpty()){
                            addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，组件分录为空，不允许变更。",
                                    "ECNNewAuditValidator_0", "mmc-pdm-opplugin", new Object[0]), k+1));
                            flag = false;
                            break;
                        }
                        if(entrys == null){
                            addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，组件分录为空，不允许变更。",
                                    "ECNNewAuditValidator_0", "mmc-pdm-opplugin", new Object[0]), k+1));
                            flag = false;
                            break;
                        }else {
                            for (int i = 0; i < entrys.size(); i++) {
                                DynamicObject entry = entrys.get(i);
                                String entrymode = entry.getString("entrymode");
                                Long entrybomentryid = entry.getLong("entrybomentryid");

                                // Null or zero ids skip the duplicate check entirely.
                                if (entrybomentryid != null && !entrybomentryid.equals(0L)) {
                                    // 记录变更单中的bomentryid
                                    if(!bomentryIdSet.add(entrybomentryid)) { // 不允许重复bomEntryId
                                        String otherEcoBillNo = bomEntryEcoBillMap.get(entrybomentryid);
                                        // Repeats within the same bill pass silently; only a
                                        // repeat from a different bill fails. For example, bill X
                                        // records id 5, then bill Y lists id 5: the map returns X,
                                        // and Y gets the error naming both bills.
                                        if(otherEcoBillNo != null && !ecoBillNo.equals(otherEcoBillNo)) {
                                            String msg = String.format(ResManager.loadKDString("变更单%1$s与变更单%2$s的组件分录中存在相同的BOM分录，不允许同时进行审核处理。",
                                                    "ECNNewAuditValidator_2", "mmc-pdm-opplugin", new Object[0]), ecoBillNo, otherEcoBillNo);
                                            addErrorMessage(obj, msg);
                                            flag = false;
                                            break;
                                        }
                                    }else{
                                        bomEntryEcoBillMap.put(entrybomentryid,ecoBillNo);
                                    }
                                }

                                // Only modes A and C build a bean and get the date checks, E only
                                // the act-time check below; other modes only the duplicate check.
                                if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)){
                                    BOMEntryBean bomEntryBean = new BOMEntryBean(bomBean, entrybomentryid);
                                    DynamicObject mater = entry.getDynamicObject("entrymaterial");
                                    if (null != mater) {
                                        Object masterid = mater.get("masterid");
                                        if (masterid instanceof DynamicObject) {
                                            masterid = ((DynamicObject) masterid).get("id");
                                        } else {
                                            masterid = mater.get("id");
                                        }
                                        bomEntryBean.setSeq(i + 1);
                                        bomEntryBean.setMaterialid((Long) masterid);
                                    } else {
                                        DynamicObject masterid = entry.getDynamicObject("entrymaterialid");
                                        if (masterid != null) {
                                            bomEntryBean.setSeq(i + 1);
                                            bomEntryBean.setMaterialid(masterid.getLong("id"));
                                        }
                                    }
                                    DynamicObject version = entry.getDynamicObject("entryversion");
                                    if (version != null) {
                                        bomEntryBean.setBomvison((Long) version.getPkValue());
                                    }else {
                                        bomEntryBean.setBomvison(0L);
                                    }
                                    DynamicObject auxpty = entry.getDynamicObject("entryauxproperty");
                                    if (auxpty != null) {
                                        bomEntryBean.setMaterialaux((Long) auxpty.getPkValue());

                                    } else {
                                        bomEntryBean.setMaterialaux(0L);
                                    }
                                    Date validdate = entry.getDate("entryvaliddate");
                                    if (validdate != null) {
                                        bomEntryBean.setValiddate(validdate);
                                    }
                                    Date invaliddate = entry.getDate("entryinvaliddate");
                                    if (invaliddate != null) {
                                        bomEntryBean.setInvaliddate(invaliddate);
                                    }
                                    // 组件失效日期早于当前日期时不允许审核通过
                                    if (invaliddate != null && invaliddate.compareTo(neweffectdate) < 0) {
                                        // Only the first component with a past invalid date is
                                        // reported. Flag is cleared and the inner loop breaks,
                                        // which then ends the product loop for this bill.
                                        String msg = String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，“失效日期”＜“当前日期”，不允许审核。",
                                                "ECNNewAuditValidator_1", "mmc-pdm-opplugin", new Object[0]), k+1, i+1);
                                        addErrorMessage(obj, msg);
                                        flag = false;
                                        break;
                                    }
                                    bomEntryBean.setEcn_vison(ECNVersion);
                                    Date ecn_validdate = pentry.getDate("pentryvaliddate");
                                    if (ecn_validdate != null) {
                                        bomEntryBean.setEcn_validdate(ecn_validdate);
                                    }
                                }
                                    // Errors here neither clear flag nor break, so every mode E
                                    // component of the bill is checked and can add its own
                                    // message.
                                    if(StringUtils.equals("E",entrymode)){
                                        //实施时间需大于所选BOM分录的组件生效时间，且不大于其失效时间
                                        Long bomentryId = entry.getLong("entrybomentryid");
                                        if(!PlatformUtils.isNullLong(bomentryId)) {
                                            Set<Long> mftBomEntryIdSet = new HashSet<>(16);
                                            mftBomEntryIdSet.add(bomentryId);
                                            // The lookup is made with a one-id set, so each mode E
                                            // component costs a separate call.
                                            Map<Long, DynamicObject> mftBomEntryDataMap = EcoUtils.getMftBomEntryData(mftBomEntryIdSet);
                                            DynamicObject mftentry =  mftBomEntryDataMap == null ? null :mftBomEntryDataMap.get(bomentryId);
                                            if(mftentry != null){
                                                Date acttime = entry.getDate("acttime");
                                                Date entryvaliddate = mftentry.getDate("entryvaliddate");
                                                Date entryinvaliddate = mftentry.getDate("entryinvaliddate");
                                                // With a BOM entry valid from day 1 to day 10, an
                                                // act time on day 1 fails here, one on day 10
                                                // passes, and one after day 10 fails the next check.
                                                // A null act time skips both checks.
                                                if(acttime != null && acttime.compareTo(entryvaliddate) <= 0){
                                                    addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能小于等于BOM分录最新组件生效时间。",
                                                            "ECNNewSubmitValidator_66", "mmc-pdm-opplugin", new Object[0]), k+1, i+1));
                                                }else if(acttime != null && acttime.compareTo(entryinvaliddate) > 0){
                                                    addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，实施时间不能大于BOM分录最新组件失效时间。",
                                                            "ECNNewSubmitValidator_67", "mmc-pdm-opplugin", new Object[0]), k+1, i+1));
                                                }
                                            }
                                        }
                                    }
                            }
                            // Carries the inner break out to the product-entry loop.
                            if (flag == false){
                                break;
                            }
                        }
                    } else {
                        // Reached when ecobomid is blank or "0", and reports the same message as a
                        // missing or empty component record.
                        addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，组件分录为空，不允许变更。",
                                "ECNNewAuditValidator_0", "mmc-pdm-opplugin", new Object[0]), k+1));
                        flag = false;
                        break;
                    }
                }
            }
            // Elapsed time covers every bill in the batch.
            long timer = System.currentTimeMillis()-startTime;
            logger.info("ECNNewAuditValidator耗时"+timer);
        }
    }

    /**
     * Queries the permitted organizations for the pdm_mftbom entity in the pdm app on every call,
     * so each "D" entry repeats the query. It returns FALSE, after adding an error naming the
     * organization, when the user has neither all-organization permission nor the bill's
     * organization among the permitted ones.
     */
    private Boolean checkBomAddAuth(DynamicObject org, ExtendedDataEntity obj, int k) {
        RequestContext requestContext = RequestContext.get();
        long userID = Long.parseLong(requestContext.getUserId());
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, BizAppServiceHelp.getAppIdByAppNumber("pdm"),
                "pdm_mftbom", "47156aff000000ac");
        // The organization key is converted through its string form to a Long to match the element
        // type of the permitted set.
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(org.getPkValue().toString()))) {
            addErrorMessage(obj,
                    String.format(ResManager.loadKDString("您没有组织:[%s]的bom新增权限。",
                            "ECNNewAuditValidator_4", "mmc-pdm-opplugin", new Object[0]), org.getString("name")));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
