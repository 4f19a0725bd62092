/*
 * Checks engineering change bills when they are submitted, and adds one error message for each
 * problem found rather than stopping at the first. For each bill in status "A" that has a type,
 * each product entry row is checked in turn. The checks cover the row's BOM, product, effective
 * date and version control, then stored change bills that still block the same BOM or product, and
 * finally every component entry row that belongs to the same BOM. A map of product keys is shared
 * across the product rows of one bill so that duplicate "B" rows can be found. The component row
 * counter restarts for each product row.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/**
*
*   数据校验插件
* kd.mmc.pdm.opplugin.ecn，ECN提交时执行校验
*       product中的BOM编码是否存在
*       产品分录、组件分录的版本、日期及未处理的工程变更单
*/
public class ECNSubmitValidator extends AbstractValidator {

    /**
     * Runs only for the "submit" operation key; any other operation leaves all entities without
     * errors. Each entity is checked on its own, and its errors attach to that entity.
     */
    public void validate() {
        String operate = this.getOperateKey();
        if ("submit".equals(operate)){
            ExtendedDataEntity[] objs = this.getDataEntities();

            for (ExtendedDataEntity obj : objs) {
                DynamicObject dObject = obj.getDataEntity();
                String billstatus = dObject.getString("billstatus");
                // Bills in any status other than "A" fall into the empty branch and get no checks
                // at all.
                if (!StringUtils.equals(billstatus, "A")) {

                } else{
                    DynamicObject type = dObject.getDynamicObject("type");
                    // With no type the bill passes without errors, because the version flag and
                    // every row check below depend on reaching this branch.
                    if(type != null) {
                        // Read once per bill; later it decides whether components that are not
                        // purchased parts and have no version number are rejected.
                        boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type, "isversion");//是否启用BOM版本
                        DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                        DynamicObjectCollection entrys = dObject.getDynamicObjectCollection("entry");
                        // An empty collection only adds an error and execution goes on. With
                        // product rows but no component rows, each product row still gets the
                        // "component entries empty" error at the end of its loop.
                        if(pentrys.isEmpty()) {
                            this.addErrorMessage(obj, ResManager.loadKDString("产品分录为空，不允许变更", "ECNSubmitValidator_1",
                                            "mmc-pdm-opplugin", new Object[0]));
                        }
                        if (entrys.isEmpty()) {

                            this.addErrorMessage(
                                            obj,
                                            ResManager.loadKDString("组件分录为空，不允许变更", "ECNSubmitValidator_2",
                                                            "mmc-pdm-opplugin", new Object[0]));
                        }
                        DynamicObject org = dObject.getDynamicObject("org");
                        // Maps the product master id plus the product number to the 1-based row
                        // that first used that product with version control "B". For example, rows
                        // 2 and 5 with the same product, both "B": row 2 stores the key with value
                        // 2, and row 5 is then reported together with row 2.
                        Map<String, Integer> check = new HashMap<String, Integer>(0);	//版本控制为B,用于校验不同行号【产品BOM和产品】是否重复
                        for (int i = 0; i < pentrys.size(); ++i) { //产品分录
                            // Reset for each product row; set to true only when the BOM type
                            // allows versions to be effective together or the control is "A".
                            Boolean isVersionvalid = false;
                            DynamicObject entry = pentrys.get(i);
                            DynamicObject bom = entry.getDynamicObject("pentrybom");
                            // A missing BOM gives pbomPK 0, but that row is skipped by the null
                            // check below before pbomPK reaches any query.
                            Object pbomObj = bom == null ? null : bom.getPkValue();
                            Long pbomPK = Long.valueOf(0L);
                            if(pbomObj == null) {//BOM编码字段
                                pbomPK = 0L;
                            } else{
                                // The key is parsed from its string form into a Long for the BOM
                                // filters of the pending-bill queries.
                                pbomPK = Long.parseLong(pbomObj.toString());// BOM编码ID
                            }
                            
                            if (bom == null) {
                                this.addErrorMessage(
                                                obj,
                                                String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在",
                                                                "ECNSubmitValidator_3",
                                                                "mmc-pdm-opplugin",
                                                                new Object[0]), Integer.valueOf(i+1)));
                                
                                // Each row-level failure before the queries ends with continue, so
                                // the BOM's number, type and key are never read for a row without
                                // a BOM. The queries and component checks are skipped for that
                                // row.
                                continue;
                            }
                            String bomnumber = bom.getString("number");//BOM编码
                            
                            //获取产品
                            DynamicObject product = entry.getDynamicObject("proentrymaterial");
                            if (product == null) {
                                
                                // A missing product ends the row before its master record and
                                // number are read.
                                this.addErrorMessage(obj, 
                                		String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，产品编码不存在",
                                                                "ECNSubmitValidator_4",
                                                                "mmc-pdm-opplugin",
                                                                new Object[0]), Integer.valueOf(i+1)));
                                
                                continue;
                            }
                            // The product's master record supplies the id used in the duplicate
                            // key and in the product-based query, and the number shown in
                            // messages.
                            DynamicObject mater = product.getDynamicObject("masterid");
                            Long pMaterPK = MMCUtils.getDynamicObjectPK(mater);//产品ID
                            String materialNum = mater.getString("number");// 产品编码
                            
                            // Created per product row and used later inside the component loop to
                            // cut component dates down to the day.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            //校验产品分录生效日期
                            Date pentryvaliddate = entry.getDate("pentryvaliddate");
                            if (pentryvaliddate == null) {
                                this.addErrorMessage(obj, 
                                		String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，生效日期为空",
                                                "ECNSubmitValidator_21", "mmc-pdm-opplugin",
                                                new Object[0]), Integer.valueOf(i+1)));
                                // The effective date is required here because the "B" branch below
                                // compares it with the old version's effective date.
                                continue;
                            }

                            // 通过版本控制，校验工程变更执行状态，BOM，物料
                            String entryversioncontrol = entry.getString("entryversioncontrol");
                            DynamicObject pentryoldversion = entry.getDynamicObject("pentryoldversion");
                            DynamicObject pentrynewversion = entry.getDynamicObject("pentrynewversion");
                            // Version control "C" requires a new version; without it the row
                            // reports one error and skips the remaining checks.
                            if (pentrynewversion == null && entryversioncontrol.equals("C")) {
                                // 产品分录entryversioncontrol是C，新版本entry.pentrynewversion不能为空
                                this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，请填写'新版本'",
                                                "ECNSubmitValidator_7", "mmc-pdm-opplugin", new Object[0]),i+1));
                                continue;
                            }

                            // 产品编码存在多个顺延版本时，提示
                            if(entryversioncontrol.equals("B")){
                                String key = pMaterPK + "+" + materialNum;
                                Object value = check.get(key);
                                if(value != null){
                                    this.addErrorMessage(obj, 
                                    		String.format(ResManager.loadKDString(
                                                    "第%1$s条产品分录和第%2$s条产品分录，【%3$s】产品编码相同且版本控制为“顺延版本”，请进行处理。",
                                                    "ECNSubmitValidator_22",
                                                    "mmc-pdm-opplugin",
                                                    new Object[0]), check.get(key),
                                                    Integer.valueOf(i+1), materialNum));
                                    // A duplicate row skips the queries and component checks, so
                                    // components of that BOM are checked only under the first row.
                                    continue;
                                }else{
                                    check.put(key, Integer.valueOf(i+1));
                                }
                            }
                            // “BOM.BOM类型”的版本同时生效为“否”，且版本控制为“顺延版本”或“主分子版本”时，需要校验生效时间
                            DynamicObject bomtype = bom.getDynamicObject("type");
                            // The effective-date rule runs only when the BOM has a type and the
                            // row names an old version; rows without an old version skip it.
                            if(bomtype != null && pentryoldversion != null) {//顺延版本、主分子版本
                                // Loads the BOM type record from cache by its key so that its
                                // isversionvalid flag can be read.
                                DynamicObject newtype = BusinessDataServiceHelper.loadSingleFromCache(bomtype.getPkValue(), 
                                        "mpdm_bomtype");
                                // Control "A" is treated like a BOM type that allows versions to
                                // be effective together, so neither gets the effective-date
                                // comparison.
                                if (newtype.getBoolean("isversionvalid") || entryversioncontrol.equals("A")) {
                                    isVersionvalid = true;
                                }
                                // Reached only when the type forbids simultaneous versions.
                                // Control "C" compares the new version's date with the old
                                // version's, control "B" compares this row's effective date with
                                // the old version's, and any other value passes.
                                if (!isVersionvalid && !entryversioncontrol.equals("A")) {
                                    // 取的是ECN产品主分所属新旧版本
                                    if (entryversioncontrol.equals("C") && pentrynewversion != null) {
                                        Date newvaliddate = pentrynewversion.getDate("effectdate");
                                        Date oldvaliddate = pentryoldversion.getDate("effectdate");
                                        // Example: a new version effective one day before the old
                                        // version gives a negative compareTo, so the row is
                                        // rejected. An equal date gives 0 and passes.
                                        if (newvaliddate.compareTo(oldvaliddate) < 0) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，所属BOM类型不允许版本同时有效，且新版本生效时间小于旧版本的生效时间，不允许变更，请修改版本生效时间！",
                                                            "ECNSubmitValidator_8",
                                                            "mmc-pdm-opplugin", new Object[0]),i+1));
                                            continue;
                                        }
                                    } else if (entryversioncontrol.equals("B")) {
                                        Date oldvaliddate = pentryoldversion.getDate("effectdate");
                                        // Same rule for "B", but the row's own effective date
                                        // stands in for the new version's date. A date on or after
                                        // the old version's effective date passes.
                                        if (pentryvaliddate.compareTo(oldvaliddate) < 0) {
                                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，所属BOM类型不允许版本同时有效，且生效时间小于旧版本的生效时间，不允许变更，请修改版本生效时间！",
                                                            "ECNSubmitValidator_23",
                                                            "mmc-pdm-opplugin", new Object[0]),i+1));
                                            continue;
                                        }
                                    }
                                }
                            }
                            // 查询同一BOM或同一产品下尚未处理的工程变更单
                            QFilter qFilterBom = new QFilter("pentry.pentrybom", "=", pbomPK);
                            QFilter qFilterExeStatus = new QFilter("pentry.pentryexecstatus", "=", "A");
                            
                            QFilter qFilterStatus = new QFilter("billstatus", "=", "B");
                            // copy() is taken before combining so that the base status filters
                            // stay available for reuse in qFilter5.
                            QFilter qFilter1 = qFilterStatus.copy().and(qFilterBom);
                            
                            QFilter qFilterStatus2 = new QFilter("billstatus", "=", "C");
                            QFilter qFilter2 = qFilterStatus2.copy().and(qFilterBom).and(qFilterExeStatus);
                            
                            QFilter qFilter3 = new QFilter("pentry.proentrymaterial.masterid", "=", pMaterPK);
                            QFilter qFilter4 = new QFilter("pentry.entryversioncontrol", "=", "B");
                            // Status B, or status C with execution status "A": the same two states
                            // covered by qFilter1 and qFilter2, now applied to the product instead
                            // of the BOM.
                            QFilter qFilter5 = qFilterStatus.copy().or(qFilterStatus2.copy().and(qFilterExeStatus));
                            qFilter3 = qFilter3.and(qFilter4).and(qFilter5);
                            DynamicObjectCollection sameDatas;
                            // One error is added per returned row, naming the BOM number, the
                            // bill's organization name and the bill number. These errors do not
                            // end the row, so the component checks still follow.
                            sameDatas = QueryServiceHelper.query("pdm_eco", "org.name orgName, id, billno",
                                            new QFilter[] {qFilter1});
                            if (sameDatas.size() > 0) {
                                for (DynamicObject data : sameDatas) {
                                    String orgname = data.getString("orgName");
                                    String ecnbillno = data.getString("billno");
                                    this.addErrorMessage(obj,
                                                                    String.format(ResManager.loadKDString(
                                                                                    "BOM编号%1$s在组织【%2$s】下存在“已提交”状态的工程变更单%3$s，请先进行处理。",
                                                                                    "ECNSubmitValidator_19",
                                                                                    "mmc-pdm-opplugin",
                                                                                    new Object[0]), bomnumber, orgname, ecnbillno));   
                                }
                            }
                            // Reuses sameDatas for audited bills on the same BOM that are still
                            // waiting to be executed.
                            sameDatas = QueryServiceHelper.query("pdm_eco", "org.name orgName, id, billno",
                                            new QFilter[] {qFilter2});
                            if (sameDatas.size() > 0) {
                                for (DynamicObject data : sameDatas) {
                                    String orgname = data.getString("orgName");
                                    String ecnbillno = data.getString("billno");
                                    this.addErrorMessage(obj,
                                                                    String.format(ResManager.loadKDString(
                                                                                    "BOM编号%1$s在组织【%2$s】下存在“已审核”状态且实施状态为“待实施”的工程变更单%3$s，请先进行处理。",
                                                                                    "ECNSubmitValidator_24",
                                                                                    "mmc-pdm-opplugin",
                                                                                    new Object[0]), bomnumber, orgname, ecnbillno));
                                }
                            }
                            // The product-based query also finds pending "B" bills that point at
                            // another BOM of the same product, so the message names both the BOM
                            // number and the product code.
                            sameDatas = QueryServiceHelper.query("pdm_eco", "org.name orgName, id, billno",
                                            new QFilter[] {qFilter3});
                            if (sameDatas.size() > 0) {
                                for (DynamicObject data : sameDatas) {
                                    String orgname = data.getString("orgName");
                                    String ecnbillno = data.getString("billno");
                                    this.addErrorMessage(obj,
                                                                    String.format(ResManager.loadKDString(
                                                                                    "BOM编号%1$s，产品编码%2$s在组织【%3$s】下存在版本控制为“顺延版本”的工程变更单%4$s，请先进行处理。",
                                                                                    "ECNSubmitValidator_25",
                                                                                    "mmc-pdm-opplugin",
                                                                                    new Object[0]), bomnumber, materialNum, orgname, ecnbillno));
                                }
                            }

                            // 循环组件分录，来校验每行组件分录的合理性
                            // 只校验所属BOM与产品分录的 BOM编号字段 一致的组件分录
                            Integer index = Integer.valueOf(0);								
                            // index counts the component rows belonging to this product row's BOM
                            // and is the component number shown in messages. For example, with
                            // components on BOMs X, Y, X, the third row is reported as component 2
                            // of a product row whose BOM is X.
                            for (int j = 0; j < entrys.size(); ++j) {
                                DynamicObject entryentity = entrys.get(j);
                                
                                DynamicObject entrybom = entryentity.getDynamicObject("entrybom");
                                // The whole component list is scanned again for every product row,
                                // so a component without a BOM is reported once per scanned
                                // product row. It is never counted in index.
                                if (entrybom == null) {
                                    //ECN数据校验出错,bom不存在
                                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%s条组件分录，其所属BOM不存在",
                                                    "ECNSubmitValidator_10", "mmc-pdm-opplugin", new Object[0]),j+1));
                                } else {
                                    // 当前组件分录所属BOM 与 产品分录的 BOM编号字段 不一致，不校验
                                    if (!bom.getPkValue().equals(entrybom.getPkValue())) {
                                        continue;
                                    }
                                    // Counted before any field check, so rows with a blank or
                                    // unchecked mode still count toward index and prevent the
                                    // empty-components error.
                                    index = index + 1;
                                    //组件行标识字段
                                    String entrymode = entryentity.getString("entrymode");
                                    if (StringUtils.isBlank(entrymode)) {
                                        this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，行标识为空。", 
                                                "ECNSubmitValidator_11", "mmc-pdm-opplugin", new Object[0]), i+1, index));
                                    } else {
                                        // Only modes "A" and "C" get the date, material, version
                                        // and quantity checks; any other non-blank mode is counted
                                        // but otherwise passes.
                                        if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)) {
                                            //生效及失效日期校验

                                            Date entryvaliddate = entryentity.getDate("entryvaliddate");
                                            if (entryvaliddate == null) {
                                                this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，生效日期为空。",
                                                        "ECNSubmitValidator_26","mmc-pdm-opplugin", new Object[0]),i+1,index)); 
                                            } else {
                                                DynamicObject entrymaterial = entryentity.getDynamicObject("entrymaterial");  
                                                if(entrymaterial == null) {
                                                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，组件编码为空。",
                                                			"ECNSubmitValidator_12","mmc-pdm-opplugin", new Object[0]),i+1,index)); 
                                                } else {
                                                    // The master record is used when masterid holds a
                                                    // DynamicObject; otherwise the component's own
                                                    // material supplies the key loaded below.
                                                    Object entrymaterialMaster = MMCUtils.getDynamicObjectDynamicObjectData(entrymaterial, "masterid");
                                                    // 如果MasterID存在时使用，否则使用老的
                                            	    DynamicObject entrymaterialObj = entrymaterial;
                                                    if (entrymaterialMaster instanceof DynamicObject) {
                                                    	entrymaterialObj = (DynamicObject)entrymaterialMaster;
                                                    }
                                                    Date entryinvaliddate = entryentity.getDate("entryinvaliddate");
                                                    if (entryinvaliddate == null) {
                                                        this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，失效日期为空。",
                                                    			"ECNSubmitValidator_27","mmc-pdm-opplugin", new Object[0]),i+1,index)); 
                                                    } else {
                                                        Date entryinvaliddatetrans = null;
                                                        Date entryvaliddatetrans = null;
                                                        try {
                                                            // Formatting to yyyy-MM-dd and parsing back drops
                                                            // the time of day. An effective time in the evening
                                                            // and an invalid time in the morning of the same day
                                                            // therefore compare equal and pass.
                                                            entryinvaliddatetrans = sdf.parse(sdf.format(entryinvaliddate));
                                                            entryvaliddatetrans = sdf.parse(sdf.format(entryvaliddate));
                                                        } catch (ParseException e) {
                                                            this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，%3$s",
                                                            		"ECNSubmitValidator_28","mmc-pdm-opplugin",new Object[0]), i+1,index,e.getMessage())); 
                                                            // This continue moves on to the next component row,
                                                            // not to the next product row.
                                                            continue;
                                                        }
                                                        // Equal days are allowed; only an effective day
                                                        // later than the invalid day is rejected.
                                                        if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) 
                                                        {
                                                        	this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，其“组件分录.失效日期”＜“组件分录.生效日期”",
                                                            		"ECNSubmitValidator_29","mmc-pdm-opplugin", new Object[0]),i+1,index));

                                                        } else {
                                                        	// Loads only the isenablematerialversion field of
                                                        	// the material by key, replacing the object chosen
                                                        	// above.
                                                        	entrymaterialObj = BusinessDataServiceHelper.loadSingle(entrymaterialObj.getPkValue(), "bd_material","isenablematerialversion");
                                                            Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(entrymaterialObj, "isenablematerialversion");
                                                            DynamicObject entryversion = MMCUtils.getDynamicObjectDynamicObjectData(entryentity, "entryversion");
															// 如果启用物料版本管理，或者非外购物料且BOM版本管理启用 则需要填写版本号
                                                            if(entryversion == null){
                                                                if (isenablematerialversion) {
                                                                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                                                                        "第%1$s条产品分录，第%2$s条组件分录，请填写'版本号'。",
                                                                                        "ECNSubmitValidator_30",
                                                                                        "mmc-pdm-opplugin",
                                                                                        new Object[0]), i+1, index));
                                                                    continue;
                                                                }
                                                                String entrymaterialattr = MMCUtils.getDynamicObjectStringData(entryentity, "entrymaterialattr");
                                                                // Compared case-insensitively with the
                                                                // purchased-part value of MaterialAttrEnum; a null
                                                                // attribute does not match, so it counts as not
                                                                // purchased.
                                                                if (!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr) && isVersion) {
                                                                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，[物料属性]为[自制]，[委外]，[虚拟]，请填写'版本号'。",
                                                                    		"ECNSubmitValidator_31","mmc-pdm-opplugin", new Object[0]),i+1,index)); 
                                                                    continue;
                                                                }
                                                            }
                                                            DynamicObjectCollection qtyentry = entryentity.getDynamicObjectCollection("qtyentry");
                                                            String entryqtytype = MMCUtils.getDynamicObjectStringData(entryentity, "entryqtytype");
                                                            // Quantity type "C" in any case needs at least one
                                                            // tiered quantity row; a null or empty qtyentry adds
                                                            // an error.
                                                            if("C".equalsIgnoreCase(entryqtytype) && (qtyentry == null || qtyentry.size() <= 0)){
                                                                this.addErrorMessage(obj,
                                                            			String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录,用量类型为阶梯时,阶梯用量分录不能为空。",
                                                                                        "ECNSubmitValidator_20",
                                                                                        "mmc-pdm-opplugin",
                                                                                        new Object[0]), i+1, index));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // index stays 0 when no component row references this product row's
                            // BOM, including the case where the component collection is empty.
                            if (index <= 0) {
                                this.addErrorMessage(
                                                obj,
                                                String.format(ResManager.loadKDString("第%s条产品分录，其组件分录为空",
                                                                "ECNSubmitValidator_14",
                                                                "mmc-pdm-opplugin", new Object[0]),i+1));
                            }							
                        }
                    }
                }
            }
        }
    }
}
