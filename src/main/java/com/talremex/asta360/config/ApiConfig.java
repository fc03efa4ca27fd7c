package com.talremex.asta360.config;

/**
 * The app's server addresses, viewer page, avatar cache names and turntable commands. Every screen
 * reads them from here; names of one thing are defined from one another.
 */
public class ApiConfig {

    // The app's server (the stand-in in stubs/server listens here)
    public static final String SERVER = "http://127.0.0.1:8080/";

    // Form posts; the server picks the action by the "type" field
    public static final String API_URL = SERVER + "api";
    /**
     * Every one of these names is the same endpoint, so changing API_URL moves all of them.
     */
    public static final String API_URL_MANAGE = API_URL;
    public static final String URL_REGISTER = API_URL;
    public static final String vrItemsUrl = API_URL;
    public static final String userInfoUrl = API_URL;
    public static final String URL_VR_ITEMS = API_URL;
    public static final String URL_LIKES = API_URL;
    public static final String likeUrl = API_URL;
    public static final String usernameUrl = API_URL;
    public static final String apiUrl = API_URL;

    // Multipart uploads of frames and headshots
    public static final String API_URL_UPLOAD = SERVER + "upload";
    /**
     * Same address as API_URL_UPLOAD; changing that constant moves this one too.
     */
    public static final String uploadUrl = API_URL_UPLOAD;

    // Stored images: folder + "/headshot/" + name, or vr_path + "/NN.jpg"
    public static final String API_HOST_IMAGE = SERVER + "images/";
    /**
     * All of these are the image root, so paths are appended straight after the trailing "/".
     */
    public static final String VR_BASE_URL = API_HOST_IMAGE;
    public static final String thumbBaseUrl = API_HOST_IMAGE;
    public static final String URL_VR_IMAGES = API_HOST_IMAGE;
    public static final String baseUrl = API_HOST_IMAGE;

    // The viewer page every screen loads
    public static final String URL_VR_PLAYER = "file:///android_asset/show.html";
    public static final String vrViewerUrl = URL_VR_PLAYER;
    public static final String viewerUrl = URL_VR_PLAYER;

    // The cached avatar, under the app's external files folder
    public static final String AVATAR_PATH = "avatar";
    /**
     * These names all refer to one folder and one file; the login cache and the screens that show
     * the avatar must agree on them.
     */
    public static final String AVATAR_FOLDER = AVATAR_PATH;
    public static final String avatarFolder = AVATAR_PATH;
    public static final String AVATAR_IMAGE = "avatar.jpg";
    public static final String AVATAR_FILE = AVATAR_IMAGE;
    public static final String avatarFile = AVATAR_IMAGE;

    // Turntable: step for a set of 16, 32 or 64 shots (continuous turning is A55A11000010B3)
    public static final String SHOT_COMMAND_16 = "A55A12000010B4";
    public static final String SHOT_COMMAND_32 = "A55A12000020C4";
    public static final String SHOT_COMMAND_64 = "A55A12000040E4";
}
