package kd.hdtc.hrec.common.constants.bizentity;

/**
 * Constants of the NewEntityObjectConstants pages.
 */
public interface NewEntityObjectConstants {
}
