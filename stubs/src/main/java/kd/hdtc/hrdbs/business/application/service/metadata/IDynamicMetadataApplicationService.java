// Sibling-app replacement: metadata services of the sibling app.
package kd.hdtc.hrdbs.business.application.service.metadata;

public interface IDynamicMetadataApplicationService {
    /** The id of the current ISV's extension app of the app, made when there is none yet. */
    String getOrCreateExtIsvAppId(String appNumber);
}
