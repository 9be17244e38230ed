/*
 * A TextView that switches to the Brandon Medium typeface from assets when it is built. Each
 * constructor calls init, which skips the layout editor's preview and loads the font file once
 * into a static field shared by all instances of this class. If loading throws, sFace stays null,
 * so the next instance tries again and this one keeps the default face.
 */
package nec.esbu.bcms;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the Brandon Medium face from assets/fonts. */
public class CustomTextViewBrandonMedium extends TextView {
	private static Typeface sFace;

	public CustomTextViewBrandonMedium(Context context) {
		super(context);
		init(context);
	}

	public CustomTextViewBrandonMedium(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTextViewBrandonMedium(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (isInEditMode()) {
			return;
		}
		try {
			if (sFace == null) {
				sFace = Typeface.createFromAsset(context.getAssets(), "fonts/BrandonMedium.ttf");
			}
			setTypeface(sFace);
		} catch (RuntimeException e) {
			// The default face stays.
		}
	}
}
