/*
 * Stand-in for the ActionsContentView side-menu library, which no registry serves: a small
 * working replacement written from its callers. It inflates the layouts named by
 * app:actions_layout and app:content_layout and shows the side menu over the content, or the
 * content alone.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import me.dalvorix.app.R;

public class ActionsContentView extends FrameLayout {

	/** The strip of content, in dp, that stays visible at the right while the menu is shown. */
	private static final int CONTENT_VISIBLE_DP = 96;

	private final View actions;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionsContentView);
		int actionsLayout = a.getResourceId(R.styleable.ActionsContentView_actions_layout, 0);
		int contentLayout = a.getResourceId(R.styleable.ActionsContentView_content_layout, 0);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		addView(inflater.inflate(contentLayout, this, false));
		actions = inflater.inflate(actionsLayout, this, false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				CONTENT_VISIBLE_DP, getResources().getDisplayMetrics());
		addView(actions, params);
		actions.setVisibility(View.GONE);
	}

	public void showActions() {
		actions.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		actions.setVisibility(View.GONE);
	}

	public boolean isActionsShown() {
		return actions.getVisibility() == View.VISIBLE;
	}
}
