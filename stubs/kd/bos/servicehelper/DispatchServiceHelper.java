// Stand-in for the form platform (host): a call to another module's service; the business-type service answers from the objects it is given.
package kd.bos.servicehelper;

import java.util.Collection;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (!"getBiztypeByDynamicObjects".equals(methodName)) {
            throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
        JSONObject result = new JSONObject(true);
        for (Object item : (Collection<?>) params[0]) {
            DynamicObject obj = (DynamicObject) item;
            Object bizType = null;
            // the business type is the object's base-data field of bd_biztype, as its metadata holds it
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (p instanceof BasedataProp && "bd_biztype".equals(((BasedataProp) p).getBaseEntityId()) && obj.get(p.getName()) != null) {
                    bizType = obj.getDynamicObject(p.getName()).getString("number");
                }
            }
            result.put(String.valueOf(obj.getPkValue()), bizType);
        }
        return result;
    }
}
