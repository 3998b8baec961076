package kd.hdtc.hrec.common.constants.bizentity;

/**
 * Constants of the EntityconfigListConstants pages.
 */
public interface EntityconfigListConstants {
}
