// Host stand-in: the timeline configuration of an entity: its timeline model type.
package kd.hr.hbp.business.service.timeline.dao;

public class TimelineEntityConf {
    private final ModelType modelTypeEnum;

    public TimelineEntityConf(String type) {
        this.modelTypeEnum = new ModelType(type);
    }

    public ModelType getModelTypeEnum() {
        return modelTypeEnum;
    }

    /** A timeline model type. */
    public static class ModelType {
        private final String type;

        ModelType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
