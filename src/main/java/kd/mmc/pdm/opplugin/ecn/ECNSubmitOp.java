/*
 * Prepares the submit operation for change request bills. It lists the fields to load, registers a
 * submit validator, and at the start of the transaction drops every bill whose type has the
 * isecnversion flag set from the entities being processed. The field list has to include
 * "type.isecnversion", because the filter in beginOperationTransaction reads that flag from the
 * loaded type object.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 变更申请单-提交 校验类
 * 
 */
public class ECNSubmitOp extends AbstractOperationServicePlugIn{

	/**
	 * Adds the header, entry, quantity-entry and setup-entry field keys so they are loaded onto
	 * the data entities that the validator and this plugin read. The dotted keys
	 * "type.isecnversion" and "type.isversion" load flags from the referenced type, and the filter
	 * below depends on the first of them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		e.getFieldKeys().add("id");	
		e.getFieldKeys().add("org");		
		e.getFieldKeys().add("type");		
		e.getFieldKeys().add("type.isecnversion");
		e.getFieldKeys().add("type.isversion");
		e.getFieldKeys().add("pentrybom");		
		e.getFieldKeys().add("proentrymaterial");		
		e.getFieldKeys().add("pentryecn");		
		e.getFieldKeys().add("entryversioncontrol");		
		e.getFieldKeys().add("pentryoldversion");		
		e.getFieldKeys().add("pentrynewversion");		
		e.getFieldKeys().add("pentryvaliddate");		
		e.getFieldKeys().add("pentryinvaliddate");		
		e.getFieldKeys().add("pentryexecmode");
		e.getFieldKeys().add("pentryexecdate");		
		e.getFieldKeys().add("pentryexecstatus");		
		e.getFieldKeys().add("entrybomentryid");		
		e.getFieldKeys().add("entrymode");		
		e.getFieldKeys().add("entrybom");		
		e.getFieldKeys().add("entrymaterial");		
		e.getFieldKeys().add("entryunit");		
		e.getFieldKeys().add("entryversion");		
		e.getFieldKeys().add("entryqtytype");		
		e.getFieldKeys().add("entryqtynumerator");		
		e.getFieldKeys().add("entryqtydenominator");		
		e.getFieldKeys().add("entryfixscrap");		
		e.getFieldKeys().add("entryscraprate");		
		e.getFieldKeys().add("entryvaliddate");		
		e.getFieldKeys().add("entryinvaliddate");		
		e.getFieldKeys().add("entryauxproperty");		
		e.getFieldKeys().add("entryremark");		
		e.getFieldKeys().add("entryqty");		
		e.getFieldKeys().add("entrymaterialattr");		
		e.getFieldKeys().add("entryoperationnumber");		
		e.getFieldKeys().add("entrytimeunit");		
		e.getFieldKeys().add("entrywarehouse");		
		e.getFieldKeys().add("entrylocation");		
		e.getFieldKeys().add("entryisbackflush");		
		e.getFieldKeys().add("entryisbulkmaterial");		
		e.getFieldKeys().add("entryisjumplevel");		
		e.getFieldKeys().add("entrysupplyorg");		
		e.getFieldKeys().add("entryiskey");		
		e.getFieldKeys().add("entryleadtime");		
		e.getFieldKeys().add("entryissuemode");		
		e.getFieldKeys().add("entryisstockalloc");		
		e.getFieldKeys().add("entryoutorg");		
		e.getFieldKeys().add("entryoutwarehouse");		
		e.getFieldKeys().add("entryoutlocation");		
		e.getFieldKeys().add("entryreplaceplan");		
		e.getFieldKeys().add("entryisreplaceplanmm");		
		e.getFieldKeys().add("entryownertype");		
		e.getFieldKeys().add("entryowner");		
		e.getFieldKeys().add("qtyentrymaterial");		
		e.getFieldKeys().add("qtyentrybatchstartqty");		
		e.getFieldKeys().add("qtyentrybatchendqty");		
		e.getFieldKeys().add("qtyentryqtynumerator");		
		e.getFieldKeys().add("qtyentryqtydenominator");		
		e.getFieldKeys().add("qtyentryfixscrap");		
		e.getFieldKeys().add("qtyentryscraprate");		
		e.getFieldKeys().add("qtyentryvaliddate");		
		e.getFieldKeys().add("qtyentryinvaliddate");		
		e.getFieldKeys().add("qtyentryauxproperty");		
		e.getFieldKeys().add("qtyentryisstepfix");		
		e.getFieldKeys().add("qtyentrysrcid");		
		e.getFieldKeys().add("setupentrysrcid");		
		e.getFieldKeys().add("setupentryremark");		
		e.getFieldKeys().add("setupentrysetuplocation");		
		e.getFieldKeys().add("setupentryqty");		
		e.getFieldKeys().add("entryprocessseq");		
		
	}
	/**
	 * Registers ECNSubmitValidator so that its checks apply to the bills passed to this operation.
	 */
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
		//变更单提交的校验
		e.addValidator(new ECNSubmitValidator());
    }
	/**
	 * Rebuilds the entity array for the submit operation and keeps only bills whose type is not
	 * flagged isecnversion. Any other operation key leaves the array untouched.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
	    DynamicObject[] dataEntity = args.getDataEntities();
    	List<DynamicObject> successData = new ArrayList<>();
	    // A blank key cancels the operation. The method still continues, but a blank key never
	    // equals "submit", so the next check returns without filtering.
	    String key = args.getOperationKey();//当前操作的key
        if(StringUtils.isBlank(key)){//为空
        	args.setCancelOperation(true);
        }
        // The filter applies only to the "submit" key, and the comparison is case-sensitive.
        if(!StringUtils.equals("submit",key)) {
            return;
        }
	    for(int j = 0;j <dataEntity.length;j++) {//循环单据
	    	DynamicObject dObject = dataEntity[j];//对象第j行
	        DynamicObject type = dObject.getDynamicObject("type");//获取类型
	        // A bill with no type is treated as unflagged, so it stays in the submitted set.
	        boolean isECNVersion = (type == null)?false:MMCUtils.getDynamicObjectBooleanData(type, "isecnversion");
	        if(! isECNVersion) {
	        	successData.add(dObject);//若所对应的类型是不是版本变更类型才加入，所以是版本变更类型单据id会被剔除，这样这个id的单据就不会被提交了
	        }
	    }
	    // Replacing the array removes the flagged bills from the rest of the operation. For
	    // example, with three bills where only the second is flagged, the array shrinks to the
	    // first and third. If all three are flagged, it becomes an empty array.
	    args.setDataEntities(successData.toArray(new DynamicObject[successData.size()]));	    	        
	}
}
