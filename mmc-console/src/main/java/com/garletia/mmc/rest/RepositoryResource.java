/*
 * Exposes applications kept as versioned items under /Applications/ in a registry: it lists them
 * as trees, uploads a new zip version and deletes by id. Reads convert each ItemInfo recursively
 * into an ApplicationInfo, with versions nested under their application. Upload fills in defaults,
 * validates name and version, stores the stream with UploadService, then registers a versioned
 * item whose artifact property points at the stored file. The four collaborators are injected
 * through setters and must be set before any request.
 */
package com.garletia.mmc.rest;

import com.garletia.mmc.deployment.ApplicationDAO;
import com.garletia.mmc.rest.dto.ApplicationInfo;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.RegistryException;
import org.mule.galaxy.impl.artifact.UploadService;
import org.mule.galaxy.policy.PolicyException;
import org.mule.galaxy.repository.RegistryService;
import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.WPolicyException;
import org.mule.galaxy.security.AccessException;
import org.mule.galaxy.type.Type;
import org.mule.galaxy.type.TypeManager;
import org.mule.galaxy.web.client.RPCException;
import org.mule.galaxy.web.rpc.ItemExistsException;
import org.mule.galaxy.web.rpc.ItemNotFoundException;

@Path("repository")
public class RepositoryResource extends AbstractResource {

	/**
	 * Banned substrings for application names, matched anywhere in the value. "-v" is a
	 * two-character sequence, so "app-v2" is rejected while "app-2" passes, and the space entry
	 * rejects any name containing a space.
	 */
	private static String[] BANNED_CHARACTERS_FOR_NAME = new String[] { ":",
			"\\", "/", "*", "?", "\"", "<", ">", "|", "+", "-v", " " };
	/**
	 * The version list omits ":" so that the default yyyyMMdd-HH:mm version passes its own check.
	 */
	private static String[] BANNED_CHARACTERS_FOR_VERSION = new String[] {
			"\\", "/", "*", "?", "\"", "<", ">", "|", "+", "-v", " " };

	/**
	 * Registry holding applications and their versions; every read, upload registration and
	 * response lookup goes through it.
	 */
	private RegistryService registry;

	private UploadService uploadService;

	private ApplicationDAO applicationDAO;

	private TypeManager typeManager;

	/**
	 * Returns the full item tree below path, "/Applications/" by default, as an
	 * ApplicationsResponse. A null tree makes toApplicationsInfo throw ItemNotFoundException,
	 * which maps to 404, and RPC failures become a 500 error body.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON, "plain/text" })
	public Response getApplications(
			@DefaultValue("/Applications/") @QueryParam("path") String path,
			@DefaultValue("false") @QueryParam("showHiddenInfo") Boolean showHidden,
			@Context UriInfo uriInfo) {
		try {
			return Response.ok(
					toApplicationsInfo(
							registry.getItemsWithAllChildren(path), uriInfo))
					.build();
		} catch (RPCException e) {
			log.error(
					"error while retrieving applications info, may be wrong user and password or you don't have the right permissions",
					e);
			return error(
					"error while retrieving applications info, may be wrong user and password or you don't have the right permissions",
					Response.status(500));
		} catch (ItemNotFoundException e) {
			return Response.status(404).entity("Application was not found")
					.build();
		}
	}

	/**
	 * Looks the item up twice: first to reject non-artifact ids such as version ids with 400, then
	 * to fetch its path and return the tree below it with versions nested.
	 */
	@GET
	@Path("{app}")
	@Produces({ MediaType.APPLICATION_JSON, "plain/text" })
	public Response getApplication(@PathParam("app") String app,
			@DefaultValue("false") @QueryParam("showHiddenInfo") Boolean showHidden,
			@Context UriInfo uriInfo) {
		try {
			if (registry.getItemInfo(app, showHidden).isArtifact()) {

				return Response.ok(
						toApplicationsInfo(registry.getItemsWithAllChildren(registry
								.getItemInfo(app, showHidden).getPath()),
								uriInfo)).build();
			} else {
				return Response
						.status(400)
						.entity("Not Valid Application Id, make sure that the entered id is not a version id")
						.build();
			}
		} catch (ItemNotFoundException e) {
			return Response.status(404).entity("The application was not found")
					.build();
		} catch (RPCException e) {
			log.error("RPC error while removing application", e);
			return error("RPC error while removing application",
					Response.status(500));
		}
	}

	/**
	 * Plain substring test against each banned entry. The value must be non-null, which
	 * uploadApplication ensures by filling defaults first. Example: "orders app" fails on the
	 * space, while "orders_app" passes.
	 */
	protected boolean isValidAppName(String value) {
		for (String bannedCharacter : BANNED_CHARACTERS_FOR_NAME) {
			if (value.contains(bannedCharacter))
				return false;
		}
		return true;
	}

	protected boolean isValidVersionName(String value) {
		for (String bannedCharacter : BANNED_CHARACTERS_FOR_VERSION) {
			if (value.contains(bannedCharacter))
				return false;
		}
		return true;
	}

	/**
	 * Defaults are filled before validation because the checks call contains on the values; only
	 * then is the file checked, stored and registered.
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON, "plain/text" })
	public Response uploadApplication(
			@FormDataParam("name") String appName,
			@FormDataParam("file") InputStream fileStream,
			@FormDataParam("file") FormDataContentDisposition fileDetails,
			@FormDataParam("version") String version) {
		// A missing or empty version defaults to the current local time in yyyyMMdd-HH:mm form.
		if (version == null || version.isEmpty()) {
			String VERSION_FORMATTER = "yyyyMMdd-HH:mm";
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(VERSION_FORMATTER);

			version = sdf.format(cal.getTime());
		}

		if (appName == null) {
			appName = "Unnamed Application";
		}

		if (!isValidAppName(appName)) {
			throw new IllegalArgumentException("Application name <" + appName
					+ "> is not a valid: must not contain any of <"
					+ Arrays.toString(BANNED_CHARACTERS_FOR_NAME) + ">.");
		}

		if (!isValidVersionName(version)) {
			throw new IllegalArgumentException("Application version <" + version
					+ "> is not valid: must not contain any of <"
					+ Arrays.toString(BANNED_CHARACTERS_FOR_VERSION) + ">.");
		}

		// Stream, disposition and file name are all required; if any is missing, 400 is returned
		// before anything is stored.
		if (fileStream != null && fileDetails != null
				&& fileDetails.getFileName() != null) {

			// Only the file name's suffix is checked, and case-sensitively.
			if (!fileDetails.getFileName().endsWith("zip")) {
				return Response.status(400)
						.entity("The file specified must be a zip file")
						.build();
			}

			// The stream is stored first, and its id becomes the version's artifact property,
			// linking the registry entry to the stored content.
			String fileId = uploadService.upload(fileStream);

			// Now we register it
			try {
				Type artifactType = typeManager.getTypeByName("Artifact");
				Type artifactVersionType = typeManager
						.getTypeByName("Artifact Version");
				Map<String, Serializable> versionProperties = new HashMap<String, Serializable>();
				versionProperties.put("artifact", fileId);

				// Creates the application under /Applications/ with this version. The returned id
				// is passed to the response entity as the version id, from which the entity
				// resolves the application id.
				String appId = registry.addVersionedItem("/Applications/",
						appName, version, null, artifactType.getId(),
						artifactVersionType.getId(),
						new HashMap<String, Serializable>(),
						versionProperties);

				return Response.status(200)
						.entity(new ApplicationsUploadResponseEntity(appId,
								registry)).build();
			} catch (AccessException e) {
				// Failures map to distinct statuses: 401 here, then 500 for a missing type, 501
				// for RPC, 404 for a missing item, 409 when the name and version already exist,
				// and 502 for policy.
				return Response.status(401).entity("User not authorized")
						.build();
			} catch (NotFoundException e) {
				log.error("Type not found", e);
				return error("Error while uploading application",
						Response.status(500));
			} catch (RPCException e) {
				log.error("RPC error while removing application", e);
				return error("RPC error while removing application",
						Response.status(501));
			} catch (ItemNotFoundException e) {
				return Response
						.status(404)
						.entity("Error registering the application: Item not found")
						.build();
			} catch (ItemExistsException e) {
				return Response.status(409)
						.entity("Application name and version already exists")
						.build();
			} catch (WPolicyException e) {
				log.error("Policy error while uploading application", e);
				return error("Policy error while uploading application",
						Response.status(502));
			}

		} else {
			return Response.status(400)
					.entity("Specify a valid file to upload").build();
		}
	}

	/**
	 * Deletion goes through ApplicationDAO. Registry errors become a response through the
	 * inherited createRegistryExceptionResponse, a missing item gives 404 and a policy rejection
	 * gives 502.
	 */
	@DELETE
	@Path("/{applicationId}")
	@Produces({ MediaType.APPLICATION_JSON, "plain/text" })
	public Response removeApplication(
			@PathParam("applicationId") String itemId) {
		try {
			applicationDAO.delete(itemId);
			return Response.status(200).build();
		} catch (RegistryException e) {
			return createRegistryExceptionResponse(e);
		} catch (NotFoundException e) {
			return Response.status(404).entity("Application was not found")
					.build();
		} catch (PolicyException e) {
			return error("Policy error while removing application",
					Response.status(502));
		}
	}

	// Utility methods

	public ApplicationsResponse toApplicationsInfo(
			Collection<ItemInfo> items, UriInfo uriInfo)
			throws ItemNotFoundException {
		// Converts each top-level item with toApplicationInfo, and total counts only top-level
		// items, not nested versions. A null collection throws ItemNotFoundException, while an
		// empty one yields total 0.
		Collection<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();

		if (items == null) {
			throw new ItemNotFoundException();
		}

		for (ItemInfo it : items) {
			apps.add(toApplicationInfo(it, uriInfo));
		}

		ApplicationsResponse resp = new ApplicationsResponse();
		resp.setData(apps);
		resp.setTotal(apps.size());

		return resp;
	}

	/**
	 * Recursively maps an item and its children. Non-version items get an href of the form
	 * base/repository/{id}, while version items get their parent path instead.
	 */
	protected ApplicationInfo toApplicationInfo(ItemInfo item, UriInfo uriInfo) {
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.setId(item.getId());
		appInfo.setName(item.getName());
		if (!item.isArtifactVesrion()) {
			appInfo.setHref(uriInfo.getBaseUriBuilder()
					.path("repository/" + item.getId())
					.build(new Object[] {}).toString());

		} else
			appInfo.setParentPath(item.getParentPath());

		if (item.getItems() == null)
			return appInfo;

		// The versions list is created only for a non-empty child list, so empty children leave
		// versions null and the loop below runs zero times.
		if (!item.getItems().isEmpty())
			appInfo.setVersions(new ArrayList<ApplicationInfo>());

		for (ItemInfo others : item.getItems()) {

			appInfo.getVersions().add(toApplicationInfo(others, uriInfo));
		}

		return appInfo;
	}

	/**
	 * Listing body: data plus total, which toApplicationsInfo sets to the size of data.
	 */
	public static class ApplicationsResponse {
		private Collection<ApplicationInfo> data;
		private long total;

		public void setData(Collection<ApplicationInfo> data) {
			this.data = data;
		}

		public Collection<ApplicationInfo> getData() {
			return data;
		}

		public void setTotal(long total) {
			this.total = total;
		}

		public long getTotal() {
			return total;
		}
	}

	public static class ApplicationsUploadResponseEntity {
		private String applicationId;

		private String versionId;

		/**
		 * Resolves the application id with two registry calls: it reads the version's parent path,
		 * then fetches the item at that path. Either call can throw inside uploadApplication's
		 * try.
		 */
		public ApplicationsUploadResponseEntity(String version,
				RegistryService registry) throws RPCException,
				ItemNotFoundException {
			super();
			setVersionId(version);
			setApplicationId(registry.getItemByPath(
					registry.getItemInfo(version, false).getParentPath())
					.getId());

		}

		/**
		 * Leaves both ids null.
		 */
		public ApplicationsUploadResponseEntity() {
			super();
		}

		public String getApplicationId() {
			return applicationId;
		}

		public void setApplicationId(String applicationId) {
			this.applicationId = applicationId;
		}

		public String getVersionId() {
			return versionId;
		}

		public void setVersionId(String versionId) {
			this.versionId = versionId;
		}

	}

	public RegistryService getRegistry() {
		return registry;
	}

	public void setRegistry(RegistryService registry) {
		this.registry = registry;
	}

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public UploadService getUploadService() {
		return uploadService;
	}

	public TypeManager getTypeManager() {
		return typeManager;
	}

	public void setTypeManager(TypeManager typeManager) {
		this.typeManager = typeManager;
	}

	public void setApplicationDAO(ApplicationDAO applicationDAO) {
		this.applicationDAO = applicationDAO;
	}

}
