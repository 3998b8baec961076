/*
 * A static block registers each supported metadata element class, the field type string it maps
 * to, and the parser used for that type. META_FIELD_MAP is keyed by fully qualified class name and
 * PARSERS by type string. An element lookup goes through both maps: class name to type, then type
 * to parser. FieldTypeEnum.getExtField uses the same type lookup to tell whether a type has a
 * settings dialog.
 */
package kd.hdtc.hrec.business.common.metadatafield.parse;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.hr.metadata.entity.businessfield.EmployeeField;
import kd.bos.ext.hr.metadata.entity.businessfield.HRMulPositionField;
import kd.bos.ext.hr.metadata.entity.businessfield.HRPositionField;
import kd.bos.ext.hr.metadata.entity.businessfield.HisModelBasedataField;
import kd.bos.ext.hr.metadata.entity.businessfield.MulEmployeeField;
import kd.bos.ext.hr.metadata.entity.businessfield.MulHisModelBasedataField;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.BillStatusField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.hdtc.hrec.business.common.metadatafield.FieldTypeEnum;

/**
 * 字段解析器工厂：the field type of each supported metadata element class, and the parser of each
 * field type that has a settings dialog.
 */
public final class MetaDataFieldParserFactory {
    /** Metadata element class name to field type; an element not here is not supported. */
    public static final Map<String, String> META_FIELD_MAP = new HashMap<>();
    /**
     * One parser instance can serve several types. The shown parsers keep only their dialog id, so
     * sharing an instance carries no state from one call to another.
     */
    private static final Map<String, IMetaDataFieldParser<?>> PARSERS = new HashMap<>();

    static {
        map(TextField.class, FieldTypeEnum.TEXTFIELD, new TextFieldParser());
        // Reuses the parser already registered for TextField, so this line must stay after the
        // TextField line. If it ran earlier, PARSERS.get would return null and this type would get
        // no dialog; the same holds at every later PARSERS.get line.
        map(MuliLangTextField.class, FieldTypeEnum.MULILANGTEXTFIELD, PARSERS.get(FieldTypeEnum.TEXTFIELD.getType()));
        map(TextAreaField.class, FieldTypeEnum.TEXTAREAFIELD, PARSERS.get(FieldTypeEnum.TEXTFIELD.getType()));
        map(DecimalField.class, FieldTypeEnum.DECIMALFIELD, new DecimalFieldParser());
        map(AmountField.class, FieldTypeEnum.AMOUNTFIELD, new AmountFieldParser());
        // A null parser still marks the class as supported, but the type gets no dialog, and
        // getExtField returns false for it.
        map(BigIntField.class, FieldTypeEnum.BIGINTFIELD, null);
        map(ComboField.class, FieldTypeEnum.COMBOFIELD, new ComboFieldParser());
        map(MulComboField.class, FieldTypeEnum.MULCOMBOFIELD, PARSERS.get(FieldTypeEnum.COMBOFIELD.getType()));
        map(BillStatusField.class, FieldTypeEnum.BILLSTATUSFIELD, new BillStatusFieldParser());
        // One base-data parser is shared by five element classes.
        IMetaDataFieldParser<?> basedata = new BasedataFieldParser();
        map(BasedataField.class, FieldTypeEnum.BASEDATAFIELD, basedata);
        // OrgField maps to the same BASEDATAFIELD type as BasedataField, so its line only stores
        // the same parser again under the same key.
        map(OrgField.class, FieldTypeEnum.BASEDATAFIELD, basedata);
        map(MulBasedataField.class, FieldTypeEnum.MULBASEDATAFIELD, basedata);
        map(HisModelBasedataField.class, FieldTypeEnum.HISBASEDATAFIELD, basedata);
        map(MulHisModelBasedataField.class, FieldTypeEnum.MULHISMODELBASEDATAFIELD, basedata);
        map(BasedataPropField.class, FieldTypeEnum.BASEDATAPROPFIELD, new BasedataPropFieldParser());
        map(AssistantField.class, FieldTypeEnum.ASSISTANTFIELD, new AssistantFieldParser());
        map(CurrencyField.class, FieldTypeEnum.CURRENCYFIELD, null);
        map(EmployeeField.class, FieldTypeEnum.EMPLOYEEFIELD, new EmployeeFieldParser());
        map(MulEmployeeField.class, FieldTypeEnum.MULEMPLOYEEFIELD, PARSERS.get(FieldTypeEnum.EMPLOYEEFIELD.getType()));
        map(HRPositionField.class, FieldTypeEnum.HR_POSITIONFIELD, new PositionFieldParser());
        map(HRMulPositionField.class, FieldTypeEnum.HR_MULPOSITIONFIELD, PARSERS.get(FieldTypeEnum.HR_POSITIONFIELD.getType()));
        map(AttachmentPanelAp.class, FieldTypeEnum.ATTACHMENTPANEL, null);
    }

    private MetaDataFieldParserFactory() {
    }

    /**
     * The type is recorded for every class. The parser is stored only when it is non-null, and a
     * later parser for the same type replaces an earlier one.
     */
    private static void map(Class<?> elementClass, FieldTypeEnum type, IMetaDataFieldParser<?> parser) {
        META_FIELD_MAP.put(elementClass.getName(), type.getType());
        if (parser != null) {
            PARSERS.put(type.getType(), parser);
        }
    }

    /** The parser of the field type, or null when the type has no settings dialog. */
    public static IMetaDataFieldParser<?> getMetaDataFieldParser(String fieldType) {
        // A null type, as an unregistered element class yields, returns null.
        return fieldType == null ? null : PARSERS.get(fieldType);
    }

    /** The parser of the element's field type, or null. */
    public static IMetaDataFieldParser<?> getMetaDataFieldParserByFieldType(EntityItem<?> item) {
        // Matching uses the exact runtime class name, so a subclass of a registered element class
        // finds no type and gets null.
        return getMetaDataFieldParser(META_FIELD_MAP.get(item.getClass().getName()));
    }
}
