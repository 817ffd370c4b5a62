/*
 * Adds constants holding relative paths of image resources used by the client UI, on top of those
 * inherited from the shared Images class.
 */
package com.garletia.mmc.client.ui;

public class Images extends org.mule.galaxy.ee.common.util.Images {

    public static final String APP_LOGO = "images/logo_main.gif";

    public static final String EDITOR_AREA = "images/editor_area.gif";

    public static final String DELETE_CONFIG = "images/delete_config.gif";

    /**
     * Unlike the other paths, this one points into the GXT resource folder rather than under
     * images/.
     */
    public static final String ICON_FOLDER = "gxtresources/images/default/tree/folder.gif";

    public static final String ICON_TEXT = "images/text.png";

    public static final String ICON_IMPORTANT = "images/icons/important.png";

    public static final String FAVE_IMAGE = "images/star-gold.png";

    public static final String FAVE_IMAGE_OFF = "images/star-white.png";

    public static final String FLOWS = "images/services.png";

    public static final String EXTERNAL_LINK = "images/external.png";

}
