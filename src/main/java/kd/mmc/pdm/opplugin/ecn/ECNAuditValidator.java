/*
 * Checks engineering change notes on audit and creates their new BOM versions. Each note gets its
 * own transaction. Every product row is paired with the component rows of the same BOM that use
 * change mode "A" or "C", and a BOMEntryBean is filled for each. The note is rejected if any such
 * component's invalid date is before now. If none fail, a version is created for each product row
 * marked "B", and the ones already created are deleted when a later one fails. Any thrown error
 * rolls back that note's transaction and becomes an error message.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNAuditValidator extends AbstractValidator {

	@Override
    public void validate() {
		String operate = this.getOperateKey();
		// Other operation keys pass with no checks.
		if ("audit".equals(operate)) {
			ExtendedDataEntity[] objs = this.getDataEntities();
			for (ExtendedDataEntity obj : objs) {

				// One transaction per note, so a rollback for one note leaves other notes'
				// versions in place; the handle closes at the end of each iteration.
				try (TXHandle h = TX.required("pdm_ecn_audit");) {
				try {
					DynamicObject dObject = obj.getDataEntity();
					DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry"); // 产品
					DynamicObjectCollection entrys = dObject.getDynamicObjectCollection("entry"); // 组件
					// Indexes of product rows whose version-control value is "B"; versions are
					// created for these only after all rows pass the date check.
					List<Integer> idxs = new ArrayList<Integer>(0);
					DynamicObject org = dObject.getDynamicObject("org");
					String ecnbillno = dObject.getString("billno");
					// Cleared on the first date or version error; it stops both loops and skips or
					// undoes version creation.
					boolean flag = true;
					// Taken once, so every row is compared with the same instant and new versions
					// use it as their effective date.
					Date neweffectdate = new Date();

					for (int k = 0; k < pentrys.size(); k++) {
						DynamicObject pentry = pentrys.get(k);
						DynamicObject pbom = pentry.getDynamicObject("pentrybom");
						String ECNVersion = pentry.getString("pentryecn");
						String entryversioncontrol = pentry.getString("entryversioncontrol");
						if (StringUtils.equals(entryversioncontrol, "B")) {
							idxs.add(k);
						}

						Long pbomPk = (Long) pbom.getPkValue();
						BOMBean bomBean = new BOMBean(pbomPk);
						for (int i = 0; i < entrys.size(); i++) {
							DynamicObject entry = entrys.get(i);

							String entrymode = entry.getString("entrymode");
							// Only modes "A" and "C" are checked; any other mode, including empty,
							// skips the row.
							if (!(StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode))) {
								continue;
							}
							DynamicObject bom = entry.getDynamicObject("entrybom");
							// A component row belongs to a product row when both point at the same
							// BOM primary key, so all components are rescanned for every product
							// row.
							if (!pbom.getPkValue().equals(bom.getPkValue())) {
								continue;
							}
							BOMEntryBean bomEntryBean = new BOMEntryBean(bomBean, entry.getLong("entrybomentryid"));

							// 子项物料
							DynamicObject mater = entry.getDynamicObject("entrymaterial");
							// Uses the master material id when masterid is a loaded object,
							// otherwise the material's own id.
							Object masterid = mater.get("masterid");
							if (masterid instanceof DynamicObject) {
								masterid = ((DynamicObject) masterid).get("id");
							} else {
								masterid = mater.get("id");
							}

							// The sequence is the 1-based position in the whole component list,
							// not within this product's BOM.
							bomEntryBean.setSeq(i + 1);
							bomEntryBean.setMaterialid((Long) masterid);
							DynamicObject version = entry.getDynamicObject("entryversion");
							if (version != null) {
								bomEntryBean.setBomvison((Long) version.getPkValue());
							} else {
								// 0 stands for no version; the auxiliary property below uses the
								// same convention.
								bomEntryBean.setBomvison(0l);
							}

							DynamicObject auxpty = entry.getDynamicObject("entryauxproperty");
							if (auxpty != null) {
								bomEntryBean.setMaterialaux((Long) auxpty.getPkValue());
							} else {
								bomEntryBean.setMaterialaux(0l);
							}

							Date validdate = entry.getDate("entryvaliddate");
							if (validdate != null) {
								bomEntryBean.setValiddate(validdate);
							}

							Date invaliddate = entry.getDate("entryinvaliddate");
							if (invaliddate != null) {
								bomEntryBean.setInvaliddate(invaliddate);
							}
							// A null invalid date, or one at or after now, passes. An invalid date
							// of yesterday fails, and the message reports product row k+1 and
							// component row i+1.
							if (invaliddate == null || invaliddate.compareTo(neweffectdate) >= 0) {
								bomEntryBean.setEcn_vison(ECNVersion);
								Date ecn_validdate = pentry.getDate("pentryvaliddate");
								if (ecn_validdate != null) {
									bomEntryBean.setEcn_validdate(ecn_validdate);
								}
							} else {
								String msg = String.format(ResManager.loadKDString(
										"第%1$s条产品分录，第%2$s条组件分录，“失效日期”＜“当前日期”，不允许审核。",
										"ECNAuditValidator_8", "mmc-pdm-opplugin", new Object[0]), k + 1, i + 1);
								this.addErrorMessage(obj, msg);
								flag = false;
								// Ends this product's component loop, and the check below then
								// ends the product loop too, so only the first bad row is
								// reported.
								break;
							}

						}

						if (!flag) {
							break;
						}
					} // ECN

					if (flag) {
						List<DynamicObject> newversions = new ArrayList<DynamicObject>(idxs.size());
						for (Integer k : idxs) {
							DynamicObject pentry = pentrys.get(k);

							// 产品表体-产品物料
							DynamicObject product = pentry.getDynamicObject("proentrymaterial");
							if (product == null) {
								continue;
							}
							DynamicObject mater = product.getDynamicObject("masterid");
							DynamicObject pentrynewversion = null;
							try {
								// Passes null for the other arguments; each created version is
								// kept so it can be deleted if a later product row fails.
								pentrynewversion = BOMVersionUtil.autoCreateBOMVersion(org, mater, null, neweffectdate,
										null, ecnbillno);
							} catch (KDBizException exp) {
								flag = false;
								this.addErrorMessage(obj, exp.getMessage());
								break;
							}
							newversions.add(pentrynewversion);
						}

						// 删除已生成的顺延版本
						if (!flag && newversions.size() > 0) {
							DynamicObject pverson = newversions.get(0);
							if (pverson != null) {
								BusinessDataServiceHelper.delete(pverson.getDynamicObjectType(),
										newversions.toArray(new DynamicObject[newversions.size()]));
							}
						}
					}
				} catch (Throwable t) {
					// Any other exception rolls back this note's transaction, including versions
					// it created, and reports a short form of the exception.
					h.markRollback(); // 事务回滚触发
					this.addErrorMessage(obj, PlatformUtils.getSimpleExceptionString(t));
				}
				}
			}
		}
	}

}
