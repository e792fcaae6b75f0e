/*
 * Gives a property's caption in the current locale, falling back to the property's name when there
 * is no display name or its localized text is blank.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 实体属性工具
 */
public class DynamicObjPropUtil {

    /**
     * 属性的显示名称，没有时为属性名（如主键 id、基础资料的隐藏属性 org_id）
     */
    public static String getPropCap(IDataEntityProperty property) {
        LocaleString displayName = property.getDisplayName();
        String caption = displayName == null ? null : displayName.getLocaleValue();
        return StringUtils.isBlank(caption) ? property.getName() : caption;
    }
}
