// Sibling-app replacement: the model types of forms.
package kd.hdtc.hrdbs.common.enums;

public enum EntityModelTypeEum {
    DynamicFormModel, MobileFormModel, BaseFormModel
}
