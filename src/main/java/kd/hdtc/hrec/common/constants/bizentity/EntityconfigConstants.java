package kd.hdtc.hrec.common.constants.bizentity;

/**
 * Constants of the EntityconfigConstants pages.
 */
public interface EntityconfigConstants {
}
