/*
 * Attaches message handlers for seven clipboard and gallery operations to a Flutter
 * BinaryMessenger, using one BasicMessageChannel per operation name. All channels share one codec,
 * which is held by a delegate from LazyFactory and fetched through getCodec. setUpHandlers gives
 * each channel a BridgeMessageHandler that wraps the supplied api together with a distinct index.
 * With a null api it instead clears the handler on every channel, detaching all seven names.
 */
package signin.bridge;

import Kb.l;

import app.config.LazyFactory;

import app.dispatch2.ValueSupplier;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import quill.RemoteViewRegistry;

import util.IdGenerator;

public final class ClipboardChannels {
   public static final ClipboardChannels instance = new ClipboardChannels();
   /**
    * The delegate is built once, when the class initialises. getCodec casts whatever the delegate
    * yields to MessageCodec, so a value of any other type fails there with ClassCastException.
    */
   public static final l codec$delegate = LazyFactory.create(new ValueSupplier(1));

   public static MessageCodec getCodec() {
      return (MessageCodec) codec$delegate.getValue();
   }

   // Registers a handler for every bridge method, or clears them when no api is given
   public static void setUpHandlers(ClipboardChannels channels, BinaryMessenger binaryMessenger, RemoteViewRegistry api) {
      // The same empty suffix is joined onto every channel name.
      String suffix = "";
      BasicMessageChannel htmlChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.getClipboardHtml", suffix), getCodec());
      if (api != null) {
         // Each channel gets its own index, 0 here up to 6 for the gallery-save channel. One api
         // object serves all seven handlers, which differ only by that number.
         htmlChannel.setMessageHandler(new BridgeMessageHandler(api, 0));
      } else {
         // Setting a null handler unregisters this name, so messages on it no longer reach any
         // handler set here.
         htmlChannel.setMessageHandler(null);
      }
      BasicMessageChannel copyHtmlChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.copyHtmlToClipboard", suffix),
            getCodec());
      if (api != null) {
         copyHtmlChannel.setMessageHandler(new BridgeMessageHandler(api, 1));
      } else {
         copyHtmlChannel.setMessageHandler(null);
      }
      BasicMessageChannel imageChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.getClipboardImage", suffix),
            getCodec());
      if (api != null) {
         imageChannel.setMessageHandler(new BridgeMessageHandler(api, 2));
      } else {
         imageChannel.setMessageHandler(null);
      }
      BasicMessageChannel copyImageChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.copyImageToClipboard", suffix),
            getCodec());
      if (api != null) {
         copyImageChannel.setMessageHandler(new BridgeMessageHandler(api, 3));
      } else {
         copyImageChannel.setMessageHandler(null);
      }
      BasicMessageChannel gifChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.getClipboardGif", suffix), getCodec());
      if (api != null) {
         gifChannel.setMessageHandler(new BridgeMessageHandler(api, 4));
      } else {
         gifChannel.setMessageHandler(null);
      }
      BasicMessageChannel galleryChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.openGalleryApp", suffix), getCodec());
      if (api != null) {
         galleryChannel.setMessageHandler(new BridgeMessageHandler(api, 5));
      } else {
         galleryChannel.setMessageHandler(null);
      }
      BasicMessageChannel saveImageChannel = new BasicMessageChannel<>(binaryMessenger,
            IdGenerator.join("dev.flutter.pigeon.quill_native_bridge_android.QuillNativeBridgeApi.saveImageToGallery", suffix),
            getCodec());
      // The last channel returns right after registering, which skips the null branch below.
      if (api != null) {
         saveImageChannel.setMessageHandler(new BridgeMessageHandler(api, 6));
         return;
      }
      saveImageChannel.setMessageHandler(null);
   }
}
