/*
 * Checks the product-selection tree rows of each entity before the operation runs and adds a
 * message per offending parent row. One pass over treeentryentity fills sets keyed by row id and
 * parent id (pid): parents whose rows are marked multi-select ("B") or single-select ("A"),
 * parents with checked children, and parents checked while a child is unchecked. After the pass,
 * set differences and intersections leave only the failing parent ids. showErrorMsg then maps each
 * id back to its row to print that row's material number.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProductConfigureOperationVal extends AbstractValidator {
	
	/*
	 * 校验父项中，选择一个、多个组件
	 * @see kd.bos.entity.validate.AbstractValidator#validate()
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (dataEntities == null) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// A null entry returns from validate, so entities after it are not checked either.
			if (dataEntity == null) {
				return;
			}
			// Rows are read in stored order; the parent-selected check below only works when a
			// parent row comes before its children.
			DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
			Set<Long> allMulset = new HashSet<>();
			Set<Long> allSingleset = new HashSet<>();
			Set<Long> checkedSet = new HashSet<>();
			Set<Long> mulCheckedSet = new HashSet<>();
			Set<Long> singleSelectSet = new HashSet<>();
			Set<Long> selectSet = new HashSet<>();
			Set<Long> pSelectSet = new HashSet<>();
			for (int i = 0; i < dynamicObjectCollection.size(); i++) {
				DynamicObject obj = dynamicObjectCollection.get(i);
				String optioncontrol = obj.getString("optioncontrol");
				long pid = obj.getLong("pid");
				// optioncontrol and pid are read from the same row, so a "B" or "A" row files its
				// parent under the multi- or single-select set.
				if ("B".equals(optioncontrol)) {
					allMulset.add(pid);
					getMulSelectData(obj, pid, checkedSet,mulCheckedSet);
				}
				if ("A".equals(optioncontrol)) {
					allSingleset.add(pid);
					getSingleSelectData(obj, pid, singleSelectSet);
				}
				
				boolean check = obj.getBoolean("checkbox");
				long thisId = obj.getLong("id");
					
					// selectSet ends up holding checked rows that had no checked child afterwards;
					// pSelectSet holds parents that had any child while still selected. Example:
					// parent 5 checked gives selectSet {5}; child 6 unchecked (pid 5) adds 5 to
					// pSelectSet; child 7 checked (pid 5) removes 5 from selectSet. Without row 7,
					// 5 would stay in both sets and be reported.
					if (check){
						selectSet.add(thisId);
						if (pid > 0 && selectSet.remove(pid))
							pSelectSet.add(pid);
					} else {
						if (pid > 0 && selectSet.contains(pid))
							pSelectSet.add(pid);
					}
					
			}
			// A multi-select parent left after this had fewer than two checked children.
			allMulset.removeAll(mulCheckedSet);
			String errorMsg = ResManager.loadKDString("父项[%s].选项控制为多选，请选择一个以上的组件。",
					"ProductConfigureOperationVal_0", "mmc-pdm-opplugin", new Object[0]);
			showErrorMsg(dataEntity, dynamicObjectCollection, allMulset, errorMsg);
			// A single-select parent left after this had no checked child; more than one checked
			// child is not reported by this step.
			allSingleset.removeAll(singleSelectSet);
			errorMsg = ResManager.loadKDString("父项[%s].选项控制为单选，请选择一项组件。",
					"ProductConfigureOperationVal_2", "mmc-pdm-opplugin", new Object[0]);
			showErrorMsg(dataEntity, dynamicObjectCollection, allSingleset, errorMsg);
			// The intersection keeps checked parents that had at least one child row but no
			// checked child after them.
			Set<Long> pError = new HashSet(2);
			pError.addAll(selectSet);
			pError.retainAll(pSelectSet);
			errorMsg = ResManager.loadKDString("父项[%s]被选择，子项未选择，请修改选择。",
					"ProductConfigureOperationVal_1", "mmc-pdm-opplugin", new Object[0]);
			showErrorMsg(dataEntity, dynamicObjectCollection, pError, errorMsg);
		}
	}
	
	private void showSonErrorMsg(ExtendedDataEntity obj,
			DynamicObjectCollection decs, Set<Long> pidSet,
			Map<Long, String> parentNumberMap, String errorMsg) {

		Iterator pidIter = pidSet.iterator();
		while (pidIter.hasNext()) {
			long pid = ((Long) pidIter.next()).longValue();
			Iterator itr = decs.iterator();
			while (itr.hasNext()) {
				DynamicObject dynamicObject = (DynamicObject) itr.next();
				boolean check = dynamicObject.getBoolean("checkbox");
				if (check && dynamicObject.getLong("pid") == pid) {

					addMessage(obj, String.format(errorMsg,
							new Object[] {dynamicObject.getDynamicObject("entrymaterial").getString("number"),
							parentNumberMap.get(Long.valueOf(pid)) }));
				}
			}

		}

	}

	/**
	 * For each pid, every row is scanned and the row whose id equals pid supplies its material
	 * number for the %s; a pid with no matching row gives no message.
	 */
	private void showErrorMsg(ExtendedDataEntity obj,
			DynamicObjectCollection decs, Set<Long> pidSet,
			String errorMsg) {
		Iterator pidIter = pidSet.iterator();
		while (pidIter.hasNext()) {
			long pid = ((Long) pidIter.next()).longValue();
			Iterator itr = decs.iterator();
			while (itr.hasNext()) {
				DynamicObject dynamicObject = (DynamicObject) itr.next();
				if (dynamicObject.getLong("id") == pid ) {

					addMessage(obj, String.format(errorMsg,
							new Object[] {dynamicObject.getDynamicObject("entrymaterial").getString("number") }));
				}
			}

		}

	}

	/**
	 * checkedSet marks a parent on its first checked child, and the second checked child moves it
	 * into mulCheckedSet; unchecked rows change nothing.
	 */
	private void getMulSelectData(DynamicObject obj, long pid,
			Set<Long> checkedSet, Set<Long> mulCheckedSet) {
		boolean isChecked = obj.getBoolean("checkbox");
		if (isChecked) {
			if (checkedSet.contains(Long.valueOf(pid))) {
				mulCheckedSet.add(Long.valueOf(pid));
			}
			checkedSet.add(Long.valueOf(pid));
		}
	}

	public void getSingleSelectData(DynamicObject obj, long pid,
			Set<Long> singleSelectSet) {
		boolean isChecked = obj.getBoolean("checkbox");
		if (isChecked)
			singleSelectSet.add(Long.valueOf(pid));
	}
}
