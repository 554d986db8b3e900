/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.ServiceBridge;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.business.validate.ValidatorBridge;

/**
 * The operation engine: reads the binding of (form, op key) from the module's settings, runs the
 * bound validators, then the services' hooks around the operation type's own effect:
 * beforeProcess, process, the effect (and its write to the store), beforeCommit, commit, afterProcess. An exception restores
 * the store, calls handlerException and reports the message.
 */
public final class Engine {
    private static final Logger LOG = Logger.getLogger(Engine.class.getName());
    /** how deep operations started by plug-ins are nested */
    private static int depth;

    private Engine() {
    }

    public static OperationResult execute(String form, String op, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.load(form, id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return execute(form, op, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String form, String op, DynamicObject[] bills, OperateOption option) {
        depth++;
        try {
            OperationResult result = run(form, op, bills, option);
            // 插件内发起的操作：其结果只交给发起的插件，平台在日志中记下其报错
            if (depth > 1 && !result.getAllErrorInfo().isEmpty()) {
                LOG.warning(form + " " + op + ": " + messages(result));
            }
            return result;
        } finally {
            depth--;
        }
    }

    private static OperationResult run(String form, String op, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        Settings.Binding binding = Settings.binding(form, op);
        if (binding == null) {
            return fail(result, null, String.format("表单 %s 没有操作 %s。", form, op));
        }
        if (bills.length == 0) {
            return fail(result, null, "没有可操作的单据。");
        }
        String opName = binding.name == null ? op : binding.name;
        for (DynamicObject bill : bills) {
            // 新单从创建起即为暂存状态
            if ("save".equals(binding.type) && bill.getString("billstatus").isEmpty()) {
                bill.set("billstatus", "A");
            }
        }
        // 校验
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject bill : bills) {
            entities.add(new ExtendedDataEntity(bill));
        }
        Set<ExtendedDataEntity> failed = new HashSet<>();
        for (String name : binding.validators) {
            List<ExtendedDataEntity> passing = new ArrayList<>(entities);
            passing.removeAll(failed);
            if (passing.isEmpty()) {
                break;
            }
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) create(name);
            try {
                failed.addAll(ValidatorBridge.run(validator, passing.toArray(new ExtendedDataEntity[0]), opt, op,
                        opName, result.getValidateResult().getValidateErrors()));
            } catch (RuntimeException e) {
                result.addErrorInfo(new OperateErrorInfo(null, e.getMessage(), ErrorLevel.Error));
                failed.addAll(passing);
            }
        }
        List<DynamicObject> remaining = new ArrayList<>();
        List<ExtendedDataEntity> remainingEntities = new ArrayList<>();
        for (ExtendedDataEntity e : entities) {
            if (!failed.contains(e)) {
                remaining.add(e.getDataEntity());
                remainingEntities.add(e);
            }
        }
        result.setSuccess(failed.isEmpty());
        if (remaining.isEmpty()) {
            return result;
        }
        DynamicObject[] data = remaining.toArray(new DynamicObject[0]);
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String name : binding.services) {
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) create(name);
            ServiceBridge.init(service, opt.getVariables(), result);
            services.add(service);
        }
        Map<Long, DynamicObject> before = Store.snapshot();
        List<Object> failedPushes = new ArrayList<>();
        try {
            for (AbstractTmcBizOppService s : services) {
                s.beforeProcess(remainingEntities);
            }
            for (AbstractTmcBizOppService s : services) {
                s.process(data);
            }
            failedPushes = effect(binding, form, data, opt, result);
            write(binding.type, data, before);
            for (AbstractTmcBizOppService s : services) {
                s.beforeCommit(data);
            }
        } catch (RuntimeException e) {
            Store.restore(before);
            for (AbstractTmcBizOppService s : services) {
                try {
                    s.handlerException(data);
                } catch (RuntimeException ignored) {
                    // 回滚时的异常不再报告
                }
            }
            return fail(result, null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        for (DynamicObject bill : data) {
            if (failedPushes.contains(bill.getPkValue())) {
                continue;
            }
            if (!result.getSuccessPkIds().contains(bill.getPkValue())) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            result.getBillNos().put(String.valueOf(bill.getPkValue()), bill.getString("billno"));
        }
        try {
            for (AbstractTmcBizOppService s : services) {
                s.afterProcess(data);
            }
        } catch (RuntimeException e) {
            fail(result, null, e.getMessage());
        }
        return result;
    }

    /** Every message of a result, joined: what a caller that throws on failure reports. */
    public static String messages(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        result.getAllErrorInfo().forEach(e -> sb.append(e.getMessage()).append(' '));
        return sb.toString().trim();
    }

    private static OperationResult fail(OperationResult result, Object pk, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.addErrorInfo(new OperateErrorInfo(pk, message, ErrorLevel.Error));
        return result;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The operation type's own effect on the bills. */
    private static List<Object> effect(Settings.Binding binding, String form, DynamicObject[] data,
                                       OperateOption opt, OperationResult result) {
        switch (binding.type) {
            case "save":
                for (DynamicObject bill : data) {
                    if (Values.toLong(bill.getPkValue()) == 0L) {
                        bill.set("id", Store.newId());
                    }
                    number(form, bill);
                    if (bill.get("createtime") == null) {
                        bill.set("createtime", new Date());
                    }
                    bill.set("modifytime", new Date());
                }
                break;
            case "submit":
                setStatus(data, "B");
                // 新单直接提交时先保存：编号
                for (DynamicObject bill : data) {
                    number(form, bill);
                }
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(data, "A");
                break;
            case "audit":
                setStatus(data, "C");
                for (DynamicObject bill : data) {
                    bill.set("auditdate", new Date());
                    bill.set("auditor", RequestContext.get().getCurrUserId());
                }
                break;
            case "pushandsave":
                return Convert.pushAndSave(form, binding.target, data, opt, result);
            default:
                break;
        }
        return new ArrayList<>();
    }

    /** A new bill gets the form's next number. */
    private static void number(String form, DynamicObject bill) {
        if (bill.getString("billno").isEmpty()) {
            bill.set("billno", Store.nextNumber(form));
        }
    }

    private static void setStatus(DynamicObject[] data, String status) {
        for (DynamicObject bill : data) {
            bill.set("billstatus", status);
        }
    }

    /** The operation's own write to the store, inside the transaction (beforeCommit sees it). */
    private static void write(String type, DynamicObject[] data, Map<Long, DynamicObject> before) {
        switch (type) {
            case "delete":
                for (DynamicObject bill : data) {
                    Store.remove(bill.getPkValue());
                }
                break;
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                for (DynamicObject bill : data) {
                    keepNestedSaves(bill, before.get(Values.toLong(bill.getPkValue())));
                    Store.put(bill);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The platform saves only what an operation changed: what an operation nested in this one saved
     * meanwhile to a property that this operation left as it found it is kept.
     */
    static void keepNestedSaves(DynamicObject bill, DynamicObject found) {
        DynamicObject saved = Store.saved(bill.getPkValue());
        if (found == null || saved == null) {
            return;
        }
        DynamicObject mine = Store.copy(bill, true);
        DynamicObject current = null;
        for (String key : saved.values().keySet()) {
            Object was = DataFile.toJsonValue(found.values().get(key));
            if (!Objects.equals(was, DataFile.toJsonValue(saved.values().get(key)))
                    && Objects.equals(was, DataFile.toJsonValue(mine.values().get(key)))) {
                current = current == null ? Store.load(bill.getPkValue()) : current;
                bill.values().put(key, current.values().get(key));
            }
        }
    }
}
