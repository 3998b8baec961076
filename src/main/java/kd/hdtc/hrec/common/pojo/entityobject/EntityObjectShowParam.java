/*
 * Bundles what a page is opened with: the entity and its original, the menu, app and cloud, and
 * the step and case keys. Each is a plain property with a getter and setter, so bean-style JSON
 * conversion goes by these names.
 */
package kd.hdtc.hrec.common.pojo.entityobject;

import java.util.Map;

/**
 * 实体对象页面跳转参数：passed as JSON under the custom parameter EntityObjectShowParam.
 */
public class EntityObjectShowParam {
    /**
     * The entity is given both by number and by id, each as text.
     */
    private String entityNumber;
    private String entityId;
    private String entityName;
    private String configType;
    /**
     * The original entity is kept as its own id and number pair, apart from the entity above.
     */
    private String originalEntityId;
    private String originalEntityNumber;
    /**
     * Menu, app and cloud keys are text, not numbers.
     */
    private String menuId;
    private String menuName;
    /**
     * sourceType and configType are free text; nothing here checks their values.
     */
    private String sourceType;
    private String menuFormId;
    private String appId;
    private String bizCloudId;
    /**
     * A boxed Long, so an unset key is null rather than zero.
     */
    private Long pageStepConfigEntryId;
    private Long extCaseId;
    /**
     * No default: null until set.
     */
    private Map<String, Object> newParams;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getOriginalEntityId() {
        return originalEntityId;
    }

    public void setOriginalEntityId(String originalEntityId) {
        this.originalEntityId = originalEntityId;
    }

    public String getOriginalEntityNumber() {
        return originalEntityNumber;
    }

    public void setOriginalEntityNumber(String originalEntityNumber) {
        this.originalEntityNumber = originalEntityNumber;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getMenuFormId() {
        return menuFormId;
    }

    public void setMenuFormId(String menuFormId) {
        this.menuFormId = menuFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public Long getPageStepConfigEntryId() {
        return pageStepConfigEntryId;
    }

    public void setPageStepConfigEntryId(Long pageStepConfigEntryId) {
        this.pageStepConfigEntryId = pageStepConfigEntryId;
    }

    public Long getExtCaseId() {
        return extCaseId;
    }

    public void setExtCaseId(Long extCaseId) {
        this.extCaseId = extCaseId;
    }

    /**
     * Returns the stored map itself, so changes made through it show here.
     */
    public Map<String, Object> getNewParams() {
        return newParams;
    }

    /**
     * Keeps the given map as is, not a copy.
     */
    public void setNewParams(Map<String, Object> newParams) {
        this.newParams = newParams;
    }

    /**
     * Prints only entityNumber, entityId, originalEntityNumber, configType and sourceType. The
     * names, originalEntityId, the menu, app and cloud keys, the two Long keys and the map are
     * left out.
     */
    @Override
    public String toString() {
        return "EntityObjectShowParam{entityNumber=" + entityNumber + ", entityId=" + entityId + ", originalEntityNumber="
                + originalEntityNumber + ", configType=" + configType + ", sourceType=" + sourceType + "}";
    }
}
