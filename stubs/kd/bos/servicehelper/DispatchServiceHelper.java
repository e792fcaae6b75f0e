// Stand-in for the form platform (host): a call to another module's service; the business-type service answers from the objects it is given.
package kd.bos.servicehelper;

import java.util.Collection;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"getBiztypeByDynamicObjects".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        JSONObject result = new JSONObject(true);
        for (Object item : (Collection<?>) params[0]) {
            DynamicObject obj = (DynamicObject) item;
            Object bizType = obj.containsProperty("biztype") ? obj.get("biztype") : null;
            if (bizType instanceof DynamicObject) {
                bizType = ((DynamicObject) bizType).getString("number");
            }
            result.put(String.valueOf(obj.getPkValue()), bizType);
        }
        return result;
    }
}
