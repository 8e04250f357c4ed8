/*
 * Exposes the ClipboardChannels singleton as a constant for implementing types.
 */
package signin.bridge;

public interface ChannelsHolder {
   ClipboardChannels clipboardChannels = ClipboardChannels.instance;
}
