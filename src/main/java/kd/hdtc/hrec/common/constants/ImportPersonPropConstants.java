package kd.hdtc.hrec.common.constants;

/**
 * Constants of ImportPersonPropConstants.
 */
public interface ImportPersonPropConstants {
}
