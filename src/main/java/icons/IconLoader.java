package icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garvira.password.saver.pro.AuthCallback;
import com.garvira.password.saver.pro.AvatarColors;
import com.garvira.password.saver.pro.R;
import com.google.android.material.card.MaterialCardView;

import java.util.Locale;

/**
 * Shows an entry's icon. "text" puts the first letter of the value on the card, coloured by
 * AvatarColors, and hides the image. "image" loads the value with Glide: an image URL, an asset
 * (file:///android_asset/...), or a website, whose favicon is fetched. Anything else
 * shows the default key icon. The image and text views are switched only once an image is
 * ready, so a failed load leaves the current icon. The callback, if any, is told either way.
 */
public final class IconLoader {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void loadIcon(Context context, ImageView image, TextView text, MaterialCardView card,
                                String type, String value, AuthCallback callback) {
        if ("text".equals(type)) {
            String name = value == null ? "" : value.trim();
            Glide.with(context).clear(image);
            image.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.ROOT));
            card.setCardBackgroundColor(AvatarColors.colorFor(name));
        } else if ("image".equals(type) && value != null && !value.trim().isEmpty()) {
            Glide.with(context).load(toUrl(value.trim())).error(R.drawable.ic_broken_image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            report(target, callback, false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            image.setVisibility(View.VISIBLE);
                            if (text != null) text.setVisibility(View.GONE);
                            report(target, callback, true);
                            return false;
                        }
                    })
                    .into(image);
        } else {
            Glide.with(context).clear(image);
            image.setImageResource(R.drawable.ic_key);
            image.setVisibility(View.VISIBLE);
            if (text != null) text.setVisibility(View.GONE);
        }
    }

    // Told from a later main-thread turn, as Glide lets no load start inside its own callbacks; a
    // load that another one on the same view has replaced by then tells nothing.
    private static void report(Target<Drawable> target, AuthCallback callback, boolean success) {
        if (callback == null) return;
        Request request = target.getRequest();
        MAIN.post(() -> {
            if (target.getRequest() != request) return;
            if (success) callback.onSuccess(); else callback.onFailure();
        });
    }

    // A site, given as a bare domain or as a URL without a path, is shown by its favicon.
    private static String toUrl(String value) {
        boolean bare = !value.contains("://");
        Uri uri = Uri.parse(bare ? "https://" + value : value);
        String path = uri.getPath();
        if (bare || path == null || path.isEmpty() || "/".equals(path)) {
            return uri.getScheme() + "://" + uri.getAuthority() + "/favicon.ico";
        }
        return value;
    }
}
