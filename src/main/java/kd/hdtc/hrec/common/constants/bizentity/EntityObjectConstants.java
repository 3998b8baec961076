package kd.hdtc.hrec.common.constants.bizentity;

/**
 * Constants of the EntityObjectConstants pages.
 */
public interface EntityObjectConstants {
}
