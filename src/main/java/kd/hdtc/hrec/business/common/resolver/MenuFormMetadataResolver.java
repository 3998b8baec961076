package kd.hdtc.hrec.business.common.resolver;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrec.business.common.model.RelatedFormMetadata;

/**
 * 菜单关联表单元数据解析：the forms and entities a menu of an app relates to.
 */
public class MenuFormMetadataResolver {
    private final String menuId;
    private final String appNumber;
    private final String appId;

    public MenuFormMetadataResolver(String menuId, String appNumber, String appId) {
        this.menuId = menuId;
        this.appNumber = appNumber;
        this.appId = appId;
    }

    public List<RelatedFormMetadata> resolve(List<DynamicObject> menuRelCfgs) {
        return new ArrayList<>();
    }
}
