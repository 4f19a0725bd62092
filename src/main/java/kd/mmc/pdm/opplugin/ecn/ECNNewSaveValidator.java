/*
 * Checks engineering change bills on save and submit entry by entry, then creates BOM versions for
 * entries whose version control is "B". validate walks each bill's product entries and fills a
 * missing change type with the org default. It rejects an entry whose BOM id is not positive,
 * whose BOM sits on another pdm_bom_eco bill in status A or B, or whose material repeats among "B"
 * entries, and it collects the indexes of the "B" entries that pass. Only when a bill raised none
 * of these errors does createBomVersion make a version for each collected entry, deleting those
 * already made if a creation throws.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;
import kd.mmc.pdm.common.util.ECNUtil;

/**
 * <p>
 * 工程变更单新的保存操作服务验证器。
 * </p>
 */
public class ECNNewSaveValidator extends AbstractValidator {

    /**
     * <p>
     * 保存操作。
     * </p>
     */
    public static final String SAVE = "save";

    /**
     * <p>
     * 提交操作。
     * </p>
     */
    public static final String SUBMIT = "submit";

    @Override
    public void validate() {
        // Any operation other than save or submit passes unchecked.
        String operate = this.getOperateKey();
        if (!SAVE.equals(operate) && !SUBMIT.equals(operate)) {
            return;
        }
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (null == objs || 0 == objs.length) {
            return;
        }
        // These are the statuses of other change bills that block reuse of the same BOM.
        Set<Object> statusEmunSet = new HashSet<>();
        statusEmunSet.add("A");
        statusEmunSet.add("B");
        for (ExtendedDataEntity obj : objs) {
            DynamicObject dObject = obj.getDataEntity();
            String billNo = dObject.getString("billno");
            Long billId = (Long) dObject.getPkValue();
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            if (pentrys.isEmpty()) {
                continue;
            }
            // The default change type is looked up once per bill from its org, and the org
            // reference is read without a null check.
            DynamicObject defEcoType = EcoUtils.getDefaultEcoType(dObject.getDynamicObject("org").getLong("id"));
            // idxs holds zero-based indexes of queued "B" entries. check maps material id plus
            // number to the one-based entry number that first used it. flag turns false on any
            // error in this bill and then blocks version creation.
            List<Integer> idxs = new ArrayList<>(0);
            Map<String, Integer> check = new HashMap<>(0);
            boolean flag = true;
            for (int i = 0; i < pentrys.size(); i++) {
                DynamicObject entry = pentrys.get(i);
                DynamicObject bom = entry.getDynamicObject("pentrybom");
                String versionCtr = entry.getString("entryversioncontrol");
                DynamicObject product = entry.getDynamicObject("proentrymaterial");
                DynamicObject mater = entry.getDynamicObject("proentrymaterialid");
                if (mater == null && product != null) {
                    mater = product.getDynamicObject("masterid");
                }

                DynamicObject ecoType = entry.getDynamicObject("ecotype");
                // The default is filled in before the material and version-control skips, so
                // entries skipped below still get a change type.
                if (ecoType == null) {
                    entry.set("ecotype", defEcoType);
                }

                if (mater == null) {
                    continue;
                }
                String pMaterPK = mater.getString("id");
                String materialNum = mater.getString("number");

                // Entries with version control "D" get no BOM, duplicate or version checks.
                if ("D".equals(versionCtr))
                    continue;

                Long pbomPK = ECNUtil.getDynamicObjectId(bom);
                // A non-positive id is reported with the one-based entry number, and the entry is
                // skipped.
                if (pbomPK <= 0) {
                    flag = false;
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，BOM编码不存在", "ECNNewSaveValidator_0", "mmc-pdm-opplugin", new Object[0]), Integer.valueOf(i + 1)));
                    continue;
                }
                String bomnumber = "";
                if (bom != null)
                    bomnumber = bom.getString("number");
                QFilter qFilterStatus = new QFilter("billstatus", "in", statusEmunSet);
                QFilter qFilterBom = new QFilter("pentry.pentrybom", "=", pbomPK);
                QFilter qFilterBillId = new QFilter("id", "!=", billId);
                // The filter matches other bills (id not equal to this one) in status A or B that
                // carry this BOM on any product entry. copy keeps the shared status filter
                // unchanged for later entries.
                QFilter qFilter = qFilterStatus.copy().and(qFilterBom).and(qFilterBillId);

                DynamicObjectCollection sameDatas = QueryServiceHelper.query("pdm_bom_eco",
                        "org.name orgName, id, billno", new QFilter[]{qFilter});
                // Only the first matching bill is named in the message, and the entry still goes
                // on to the duplicate check.
                if (sameDatas != null && !sameDatas.isEmpty()) {
                    DynamicObject data = sameDatas.get(0);
                    String orgname = data.getString("orgName");
                    String ecnbillno = data.getString("billno");
                    this.setAddBillNoForContent(false);
                    flag = false;
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString("BOM编号%1$s在组织【%2$s】下存在“未审核”状态的工程变更单%3$s，请先进行处理。", "ECNNewSaveValidator_1", "mmc-pdm-opplugin", new Object[0]), bomnumber, orgname, ecnbillno));
                }
                if ("B".equals(versionCtr)) {
                    // Example: if entries 2 and 5 both use the same material under "B", entry 2
                    // stores 2 under the key. At entry 5 the lookup returns 2, so the message
                    // names entries 2 and 5 and entry 5 is not queued.
                    String key = pMaterPK + "+" + materialNum;
                    Object value = check.get(key);
                    if (value != null) {
                        flag = false;
                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录、第%2$s条产品分录【%3$s】产品编码相同，不能同时进行顺延版本变更。", "ECNNewSaveValidator_2", "mmc-pdm-opplugin", new Object[0]), check.get(key), Integer.valueOf(i + 1), materialNum));
                        continue;
                    }
                    check.put(key, i + 1);
                    idxs.add(i);
                }
            }
            // A single bad entry anywhere in the bill blocks version creation for all of its
            // queued "B" entries.
            if (!idxs.isEmpty() && flag)
                createBomVersion(idxs, pentrys, billNo, obj);
        }
    }

    /**
     * Creates one BOM version per listed entry from the BOM's creating org, the entry's material
     * and the bill number. Entries with no material, or that already hold a new version, are
     * skipped. The first KDBizException has its message attached to the bill and stops the loop.
     */
    public void createBomVersion(List<Integer> idxs, DynamicObjectCollection pentrys, String ecnbillno, ExtendedDataEntity obj) {
        boolean flag = true;
        List<DynamicObject> newversions = new ArrayList<>(idxs.size());
        for (Integer k : idxs) {
            DynamicObject pentry = pentrys.get(k);
            DynamicObject product = pentry.getDynamicObject("proentrymaterial");
            DynamicObject mater = pentry.getDynamicObject("proentrymaterialid");
            if ((product == null && mater == null) || pentry.getDynamicObject("pentrynewversion") != null)
                continue;
            if (mater == null)
                mater = product.getDynamicObject("masterid");
            DynamicObject bom = pentry.getDynamicObject("pentrybom");
            // The BOM reference is not null-checked here; validate only queues entries whose BOM
            // id was positive.
            DynamicObject org = bom.getDynamicObject("createorg");
            DynamicObject pentrynewversion = null;
            try {
                pentrynewversion = BOMVersionUtil.autoCreateBOMVersion(org, mater, null, null, null, ecnbillno);
            } catch (KDBizException exp) {
                flag = false;
                this.addErrorMessage(obj, exp.getMessage());
                break;
            }
            newversions.add(pentrynewversion);
        }
        // 创建失败时删除已创建的版本
        if (!flag && newversions.size() > 0) {
            // The entity type used for deletion comes from the first created version, so every
            // version in the list is deleted as that type.
            DynamicObject pverson = newversions.get(0);
            if (pverson != null)
                BusinessDataServiceHelper.delete(pverson.getDynamicObjectType(), newversions.toArray(new DynamicObject[newversions.size()]));
        }
    }
}
