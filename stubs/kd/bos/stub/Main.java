// Stand-in for the platform's part of a user's click: runs an operation, a push or an import on a JSON data file.
package kd.bos.stub;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stands in for the platform's user interface: the action, its bills and any option variables come
 * from the command-line arguments, and the store is written back once the action returns, whether
 * or not it succeeded.
 */
public class Main {
    private static final String USAGE = "usage: op DATA ENTITY OPERATION BILLS [NAME=VALUE ...] | convert DATA SOURCE TARGET TARGETS.json"
            + " | import DATA ENTITY ROWS.json";

    public static void main(String[] args) throws Exception {
        if (args.length < (args.length > 0 && args[0].equals("op") ? 5 : 4)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        DataStore store = DataStore.open(Paths.get(args[1]));
        switch (args[0]) {
            case "op":
                OperateOption option = OperateOption.create();
                for (int i = 5; i < args.length; i++) {
                    int eq = args[i].indexOf('=');
                    option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
                }
                print(OperationServiceHelper.executeOperate(args[3], args[2], bills(args[2], args[4]), option));
                break;
            case "convert":
                for (DynamicObject target : convert(args[2], args[3], bills(args[3], args[4]))) {
                    System.out.println("saved " + args[3] + " " + target.getPkValue());
                }
                break;
            case "import":
                print(importRows(args[2], bills(args[2], args[3])));
                break;
            default:
                System.err.println(USAGE);
                System.exit(2);
        }
        store.write();
    }

    /** A comma list of ids of ENTITY in the store, or a JSON file holding an array of bills in the data file's record format. */
    @SuppressWarnings("unchecked")
    private static DynamicObject[] bills(String entity, String bills) throws Exception {
        Path file = Paths.get(bills);
        if (Files.isRegularFile(file)) {
            return JSON.parseArray(Files.readString(file)).stream()
                    .map(o -> DataStore.current().newObject(entity, (Map<String, Object>) o)).toArray(DynamicObject[]::new);
        }
        Object[] ids = Arrays.stream(bills.split(",")).map(s -> Long.valueOf(s.trim())).toArray();
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType());
    }

    private static void print(OperationResult result) {
        System.out.println("success: " + result.isSuccess());
        System.out.println("message: " + (result.getMessage() == null ? "" : result.getMessage()));
        System.out.println("success ids: " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            OperateErrorInfo error = (OperateErrorInfo) info;
            System.out.println("error: " + (error.getTitle() == null ? "" : error.getTitle() + " ") + "(pk " + error.getPkValue() + "): " + error);
        }
    }

    /** The push: afterConvert of the convert plug-in registered for SOURCE to TARGET on the given target bills, then their save. */
    public static DynamicObject[] convert(String source, String target, DynamicObject[] targets) {
        // Unlike a real push, the target bills arrive ready-made rather than built from source
        // bills by a conversion rule, and afterConvert is the only plug-in event raised.
        String className = Registry.convertPlugin(source, target);
        if (className != null) {
            AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Registry.newInstance(className);
            plugIn.setTgtMainType(BusinessDataServiceHelper.newDynamicObject(target).getDynamicObjectType());
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            for (int i = 0; i < targets.length; i++) {
                set.add(target, new ExtendedDataEntity(targets[i], i));
            }
            plugIn.afterConvert(new AfterConvertEventArgs(set));
        }
        SaveServiceHelper.save(targets);
        return targets;
    }

    /** The batch import: resolveExcel() of the import plug-in registered for ENTITY, then the save operation of ENTITY on the rows. */
    public static OperationResult importRows(String entity, DynamicObject[] rows) {
        String className = Registry.importPlugin(entity);
        // The rows arrive already built from JSON rather than read from a spreadsheet, and
        // resolveExcel is the only plug-in step invoked.
        if (className != null) {
            try {
                Method resolveExcel = BatchImportPlugin.class.getDeclaredMethod("resolveExcel");
                resolveExcel.setAccessible(true);
                resolveExcel.invoke(Registry.newInstance(className));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return OperationServiceHelper.executeOperate("save", entity, rows, OperateOption.create());
    }
}
