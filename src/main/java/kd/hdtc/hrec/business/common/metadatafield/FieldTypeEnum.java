package kd.hdtc.hrec.business.common.metadatafield;

import kd.hdtc.hrec.business.common.metadatafield.parse.MetaDataFieldParserFactory;

/**
 * 字段类型：the type of a field as the field tree stores it, the simple class name of the
 * platform's metadata element of that field.
 */
public enum FieldTypeEnum {
    TEXTFIELD("TextField"),
    MULILANGTEXTFIELD("MuliLangTextField"),
    TEXTAREAFIELD("TextAreaField"),
    DECIMALFIELD("DecimalField"),
    AMOUNTFIELD("AmountField"),
    BIGINTFIELD("BigIntField"),
    COMBOFIELD("ComboField"),
    MULCOMBOFIELD("MulComboField"),
    BILLSTATUSFIELD("BillStatusField"),
    BASEDATAFIELD("BasedataField"),
    MULBASEDATAFIELD("MulBasedataField"),
    HISBASEDATAFIELD("HisModelBasedataField"),
    MULHISMODELBASEDATAFIELD("MulHisModelBasedataField"),
    BASEDATAPROPFIELD("BasedataPropField"),
    ASSISTANTFIELD("AssistantField"),
    CURRENCYFIELD("CurrencyField"),
    EMPLOYEEFIELD("EmployeeField"),
    MULEMPLOYEEFIELD("MulEmployeeField"),
    HR_POSITIONFIELD("HRPositionField"),
    HR_MULPOSITIONFIELD("HRMulPositionField"),
    ATTACHMENTPANEL("AttachmentPanelAp");

    private final String type;

    FieldTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Whether fields of the type have extension attributes, set in a dialog of their own.
     */
    public static Boolean getExtField(String fieldType) {
        return MetaDataFieldParserFactory.getMetaDataFieldParser(fieldType) != null;
    }
}
