package cern.fesa.plugin.message;

/**
 * Keys of the plug-in's messages (messages.properties beside this class).
 */
public enum Message {
    /**
     * Each constant's name is the key looked up in the messages bundle.
     */
    SEARCH_FESAWIKI,
    SEARCH_FESAWIKI_HELP,
    SELECT_ALL_FECS
}
