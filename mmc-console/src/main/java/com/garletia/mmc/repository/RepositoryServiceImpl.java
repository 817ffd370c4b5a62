/*
 * Stores uploaded application files in the registry and deletes them again by id. An upload saves
 * the stream, then adds a versioned "Artifact" item under /Applications/ whose version points to
 * the stored file. It returns the id of the item at the added item's parent path. A null name
 * becomes "Unnamed application", and a null version becomes the current local time. The upload,
 * registry and type services must be injected through the setters before either method is called.
 */
package com.garletia.mmc.repository;

import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.artifact.UploadService;
import org.mule.galaxy.repository.RegistryService;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

public class RepositoryServiceImpl implements RepositoryService
{
    protected static final String APPLICATION_DEFAULT_NAME = "Unnamed application";
    /**
     * Gives a four-digit year, month and day, a dash, then 24-hour hour and minute; two uploads
     * without a version in the same minute get the same version string.
     */
    private static final String VERSION_FORMAT = "yyyyMMdd-HH:mm";
    private static final String APPLICATION_PATH = "/Applications/";
    private UploadService uploadService;
    private RegistryService registryService;
    private TypeManager typeManager;

    @Override
    public String uploadApplication(String name, InputStream fileStream, String version)
            throws ItemExistsException, ItemNotFoundException, RPCException, WPolicyException, NotFoundException
    {
        name    = validateApplicationName(name);
        version = validateApplicationVersion(version);

        // Upload the file to the repository
        String fileId = uploadService.upload(fileStream);
        // Both type ids are looked up by name on every upload, so a missing type fails that
        // upload.
        String artifactTypeId = typeManager.getTypeByName("Artifact").getId();
        String artifactVersionTypeId = typeManager.getTypeByName("Artifact Version").getId();
        Map<String, Serializable> versionProperties = new HashMap<String, Serializable>();
        // Links the new version to the stored file through the id that upload returned.
        versionProperties.put("artifact", fileId);

        String appId = registryService.addVersionedItem(APPLICATION_PATH, name, version, null, artifactTypeId,
                                                        artifactVersionTypeId, new HashMap<String, Serializable>(),
                                                        versionProperties);
        // The added item's parent path is resolved back to an item, so the caller gets that
        // parent's id rather than appId.
        return registryService.getItemByPath(registryService.getItemInfo(appId, false).getParentPath()).getId();
    }

    @Override
    public void removeApplication(String appId) throws RPCException, ItemNotFoundException, WPolicyException
    {
        ItemInfo item = registryService.getItemInfo(appId, true);

        // The fetched info is marked deletable, then the item is deleted by the id it reports.
        item.setDeletable(true);
        registryService.delete(item.getId());
    }

    private String validateApplicationName(String name)
    {
        // Only null is replaced; an empty or blank name is kept as given.
        return (name == null) ? APPLICATION_DEFAULT_NAME : name;
    }

    private String validateApplicationVersion(String version)
    {
        if (version != null)
            return version;

        // Format date --> yyyyMMdd-HH:mm
        SimpleDateFormat formatter = new SimpleDateFormat(VERSION_FORMAT);
        return formatter.format(Calendar.getInstance().getTime());
    }

    public void setUploadService(UploadService uploadService)
    {
        this.uploadService = uploadService;
    }

    public void setRegistryService(RegistryService registryService)
    {
        this.registryService = registryService;
    }

    public void setTypeManager(TypeManager typeManager)
    {
        this.typeManager = typeManager;
    }
}
