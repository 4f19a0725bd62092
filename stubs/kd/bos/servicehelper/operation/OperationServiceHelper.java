// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Registry;

/**
 * The operation pipeline: the plug-ins registered for the entity and operation, their validators, then the
 * operation's own effect. A KDBizException from a plug-in stops the operation and becomes its message; what the
 * transaction steps wrote before it is rolled back.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : Registry.plugins(entityNumber, operationKey)) {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Registry.newInstance(className);
            plugIn.initialize(result, operateOption);
            plugIns.add(plugIn);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs adding = new AddValidatorsEventArgs();
        plugIns.forEach(p -> p.onAddValidators(adding));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            valid.add(new ExtendedDataEntity(dataEntities[i], i));
        }
        try {
            // A bill with an error is dropped from the later validators and from the rest of the operation.
            ValidateContext context = new ValidateContext(result.getValidateResult());
            for (AbstractValidator validator : adding.getValidators()) {
                validator.initialize(valid.toArray(new ExtendedDataEntity[0]), operationKey, operateOption, context);
                validator.validate();
                ValidateResult validateResult = validator.getValidateResult();
                if (!validateResult.getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().addValidateError(validateResult);
                    Set<Integer> failed = validateResult.getAllErrorInfo().stream()
                            .map(OperateErrorInfo::getDataEntityIndex).collect(Collectors.toSet());
                    valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
                }
            }
            if (valid.isEmpty() && dataEntities.length > 0) {
                return finish(result, false, null);
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return finish(result, false, before.getCancelMessage());
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, before.getDataEntities());
            DynamicObject[] bills;
            // The transaction: what begin, the operation itself and end wrote is undone when one of them throws.
            try (TXHandle tx = TX.required()) {
                try {
                    for (AbstractOperationServicePlugIn plugIn : plugIns) {
                        plugIn.beginOperationTransaction(begin);
                        if (begin.isCancelOperation()) {
                            tx.markRollback();
                            return finish(result, false, null);
                        }
                    }
                    bills = begin.getDataEntities();
                    applyOwnEffect(operationKey, entityNumber, bills, result.getSuccessPkIds());
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, bills);
                    plugIns.forEach(p -> p.endOperationTransaction(end));
                } catch (KDBizException e) {
                    tx.markRollback();
                    result.getSuccessPkIds().clear();
                    throw e;
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(operationKey, bills);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (KDBizException e) {
            return finish(result, false, e.getMessage());
        }
        return finish(result, true, null);
    }

    private static OperationResult finish(OperationResult result, boolean ran, String message) {
        if (message != null) {
            result.setMessage(message);
        }
        if (!ran || !result.getValidateResult().getValidateErrors().isEmpty() || !result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    /** What the operation does itself, then the save (or the delete); fills the success pks. */
    private static void applyOwnEffect(String operationKey, String entityNumber, DynamicObject[] bills, List<Object> successPkIds) {
        List<Object> pks = new ArrayList<>();
        String value;
        // This stub chooses the effect from the operation key alone, whereas the platform takes it
        // from the operation's configuration in the entity metadata. Here any key not listed only
        // reports its bills as succeeded, with nothing written.
        switch (operationKey) {
            case "save": value = null; break;
            case "submit": value = "B"; break;
            case "unsubmit": case "unaudit": value = "A"; break;
            case "audit": value = "C"; break;
            case "enable": value = "1"; break;
            case "disable": value = "0"; break;
            case "delete":
                for (DynamicObject bill : bills) {
                    pks.add(bill.getPkValue());
                }
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(entityNumber, new QFilter[] {new QFilter("id", "in", pks)});
                }
                successPkIds.addAll(pks);
                return;
            default:
                for (DynamicObject bill : bills) {
                    successPkIds.add(bill.getPkValue());
                }
                return;
        }
        for (DynamicObject bill : bills) {
            if (value != null) {
                bill.set(operationKey.endsWith("able") ? "enable" : statusField(bill), value);
            }
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
        for (DynamicObject bill : bills) {
            successPkIds.add(bill.getPkValue());
        }
    }

    private static String statusField(DynamicObject bill) {
        return bill.get("billstatus") != null || bill.getDynamicObjectType().getProperties().containsKey("billstatus")
                ? "billstatus" : "status";
    }
}
