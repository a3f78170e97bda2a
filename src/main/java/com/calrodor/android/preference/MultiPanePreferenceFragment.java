/*
 * Shows a header list beside a pane and puts the picked header's fragment into the pane as a child
 * fragment. A subclass fills headers through onBuildHeaders during onCreate, usually by calling
 * loadHeadersFromResource. That call also sets the layout resources that onCreateView reads, so it
 * must run before the view is built. The adapter and the click handler share the headers list, so
 * a list position is an index into it. A fragment is shown only if isValidFragment accepts its
 * name.
 */
package com.calrodor.android.preference;

import android.app.Fragment;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.gps.GpsHelper;
import util.XmlUtils;

/**
 * PreferenceActivity's header list and preference pane, inside a Fragment. Headers come from a
 * <preference-headers> XML: the root carries GpsHelper.headerAttributes (headerLayout,
 * headerRemoveIconIfEmpty, layout), each <header> GpsHelper.preferenceAttributes, and its <extra>
 * children become the fragment's arguments. A custom layout holds android:id/list for the headers
 * and android:id/widget_frame for the pane.
 */
public abstract class MultiPanePreferenceFragment extends Fragment {
	/**
	 * Key in Header.extras for the colour read from preference attribute 0; HeaderAdapter reads it
	 * back to colour that row.
	 */
	public static final String EXTRA_BACKGROUND_COLOR = "backgroundColor";

	/**
	 * Filled in onCreate and handed to HeaderAdapter as it is, so a row position indexes this
	 * list.
	 */
	public final List<PreferenceActivity.Header> headers = new ArrayList<>();
	/**
	 * Set from the root tag by loadHeadersFromResource; 0 means the built-in two-pane layout and
	 * simple_list_item_2 rows.
	 */
	public int layoutRes, headerLayoutRes;
	public boolean headerRemoveIconIfEmpty;
	public ListView listView;

	/**
	 * The default adds nothing, which leaves the list empty.
	 */
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
	}

	/**
	 * Every name is refused by default, so showFragment throws until a subclass accepts its
	 * fragments.
	 */
	protected boolean isValidFragment(String fragmentName) {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared first so that a second onCreate does not append a second copy of the headers.
		headers.clear();
		onBuildHeaders(headers);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root;
		// A custom layout without android:id/list leaves listView null, and the setup below then
		// throws.
		if (layoutRes != 0) {
			root = inflater.inflate(layoutRes, container, false);
			listView = (ListView) root.findViewById(android.R.id.list);
		} else {
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			listView = new ListView(getActivity());
			listView.setId(android.R.id.list);
			// Width 0 lets the weights split the row: 2 of 5 parts go to the list and 3 of 5 to
			// the pane added below.
			layout.addView(listView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
			FrameLayout pane = new FrameLayout(getActivity());
			pane.setId(android.R.id.widget_frame);
			layout.addView(pane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
			root = layout;
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new HeaderAdapter(inflater));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switchToHeader(headers.get(position));
			}
		});
		return root;
	}

	public void loadHeadersFromResource(int resid, List<PreferenceActivity.Header> target) {
		Resources res = getResources();
		XmlResourceParser parser = null;
		try {
			parser = res.getXml(resid);
			AttributeSet attrs = Xml.asAttributeSet(parser);

			int type;
			// Skips to the first start tag; a document without one leaves getName null, so the
			// check below throws.
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
			}
			if (!"preference-headers".equals(parser.getName()))
				throw new RuntimeException("XML document must start with <preference-headers> tag; found "
						+ parser.getName() + " at " + parser.getPositionDescription());

			// Indices 0 to 2 follow the order of GpsHelper.headerAttributes and are read while the
			// parser is on the root tag, so attrs holds that tag's attributes.
			TypedArray sa = getActivity().obtainStyledAttributes(attrs, GpsHelper.headerAttributes);
			headerLayoutRes = sa.getResourceId(0, 0);
			headerRemoveIconIfEmpty = sa.getBoolean(1, false);
			layoutRes = sa.getResourceId(2, 0);
			sa.recycle();

			int outerDepth = parser.getDepth();
			// Runs until the root's end tag; an end tag deeper than the root does not stop the
			// loop, and any child tag other than header is skipped with its whole subtree.
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
					&& (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
				if (type != XmlPullParser.START_TAG)
					continue;
				if (!"header".equals(parser.getName())) {
					XmlUtils.skipSubTree(parser);
					continue;
				}
				PreferenceActivity.Header header = new PreferenceActivity.Header();
				// Indices 0 to 7 follow GpsHelper.preferenceAttributes and must be read now,
				// before the parser moves into the header's children.
				sa = getActivity().obtainStyledAttributes(attrs, GpsHelper.preferenceAttributes);
				// extras stays null when no colour is given, which HeaderAdapter checks before
				// colouring a row.
				if (sa.hasValue(0)) {
					header.extras = new Bundle();
					header.extras.putInt(EXTRA_BACKGROUND_COLOR, sa.getColor(0, 0));
				}
				TypedValue tv = sa.peekValue(1);
				// A string given as a resource reference keeps only its id, which is resolved
				// later through Resources; a literal is stored as text. Summary and title below
				// follow the same rule.
				if (tv != null && tv.type == TypedValue.TYPE_STRING) {
					if (tv.resourceId != 0) header.breadCrumbShortTitleRes = tv.resourceId;
					else header.breadCrumbShortTitle = tv.string;
				}
				tv = sa.peekValue(2);
				if (tv != null && tv.type == TypedValue.TYPE_STRING) {
					if (tv.resourceId != 0) header.breadCrumbTitleRes = tv.resourceId;
					else header.breadCrumbTitle = tv.string;
				}
				header.fragment = sa.getString(3);
				header.iconRes = sa.getResourceId(4, 0);
				// Without an id attribute the header gets HEADER_ID_UNDEFINED, a long narrowed to
				// int.
				header.id = sa.getResourceId(5, (int) PreferenceActivity.HEADER_ID_UNDEFINED);
				tv = sa.peekValue(6);
				if (tv != null && tv.type == TypedValue.TYPE_STRING) {
					if (tv.resourceId != 0) header.summaryRes = tv.resourceId;
					else header.summary = tv.string;
				}
				tv = sa.peekValue(7);
				if (tv != null && tv.type == TypedValue.TYPE_STRING) {
					if (tv.resourceId != 0) header.titleRes = tv.resourceId;
					else header.title = tv.string;
				}
				sa.recycle();

				Bundle args = new Bundle();
				int innerDepth = parser.getDepth();
				// Consumes every child of this header up to its end tag; each child, extra or not,
				// is skipped with its subtree so nested tags are never read as headers.
				while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
						&& (type != XmlPullParser.END_TAG || parser.getDepth() > innerDepth)) {
					if (type != XmlPullParser.START_TAG)
						continue;
					if ("extra".equals(parser.getName()))
						res.parseBundleExtra("extra", attrs, args);
					XmlUtils.skipSubTree(parser);
				}
				// An empty Bundle is dropped, so a header without extras has null arguments, which
				// sameArgs matches only with null.
				if (args.size() > 0)
					header.fragmentArguments = args;
				target.add(header);
			}
		} catch (XmlPullParserException | IOException e) {
			// Parse and I/O failures surface unchecked; the finally block still closes the parser.
			throw new RuntimeException("Error parsing headers", e);
		} finally {
			if (parser != null)
				parser.close();
		}
	}

	public void switchToHeader(PreferenceActivity.Header header) {
		selectHeader(header);
		// A header without a fragment is only checked in the list.
		if (header.fragment != null)
			showFragment(header.fragment, header.fragmentArguments);
	}

	/** Shows the fragment with these arguments; the header list marks the header that matches it. */
	public void switchToHeader(String fragmentName, Bundle args) {
		// Prefers a header whose arguments equal args, otherwise the first header with that
		// fragment name. With headers A(page=1) and B(page=2), args page=2 picks B and page=3
		// picks A. If no header has the name, selected stays null and no row changes, but the
		// fragment is still shown.
		PreferenceActivity.Header selected = null;
		for (PreferenceActivity.Header header : headers) {
			if (!fragmentName.equals(header.fragment))
				continue;
			if (sameArgs(args, header.fragmentArguments)) {
				selected = header;
				break;
			}
			if (selected == null)
				selected = header;
		}
		selectHeader(selected);
		showFragment(fragmentName, args);
	}

	/**
	 * Values are compared by their string form, so an Integer 2 and a String "2" under the same
	 * key count as equal; null equals only null.
	 */
	private static boolean sameArgs(Bundle a, Bundle b) {
		if (a == null || b == null)
			return a == b;
		if (a.size() != b.size())
			return false;
		for (String key : a.keySet()) {
			if (!b.containsKey(key) || !String.valueOf(a.get(key)).equals(String.valueOf(b.get(key))))
				return false;
		}
		return true;
	}

	private void selectHeader(PreferenceActivity.Header header) {
		int position = headers.indexOf(header);
		// No row is checked when the header is not in the list, or before onCreateView has created
		// the list.
		if (listView != null && position >= 0)
			listView.setItemChecked(position, true);
	}

	private void showFragment(String fragmentName, Bundle args) {
		if (!isValidFragment(fragmentName))
			throw new IllegalArgumentException("Invalid fragment for this activity: " + fragmentName);
		Fragment f = Fragment.instantiate(getActivity(), fragmentName, args);
		// Replaces whatever the pane holds now; commitAllowingStateLoss does not throw after the
		// state has been saved, but the change may then be lost on restore.
		getChildFragmentManager().beginTransaction()
				.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(android.R.id.widget_frame, f)
				.commitAllowingStateLoss();
	}

	private final class HeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
		private final LayoutInflater inflater;

		HeaderAdapter(LayoutInflater inflater) {
			// Resource 0 is never inflated because getView below inflates the rows itself; the
			// adapter works on the shared headers list.
			super(getActivity(), 0, headers);
			this.inflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the fallback simple_list_item_2 has text1 and text2 but no
			// icon.
			View view = convertView != null ? convertView : inflater.inflate(
					headerLayoutRes != 0 ? headerLayoutRes : android.R.layout.simple_list_item_2, parent, false);
			PreferenceActivity.Header header = getItem(position);
			Resources res = getContext().getResources();

			// A custom header layout may leave out the title, summary or icon view; any view that
			// is missing is skipped.
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			if (title != null)
				title.setText(header.getTitle(res));
			TextView summary = (TextView) view.findViewById(android.R.id.text2);
			if (summary != null) {
				CharSequence text = header.getSummary(res);
				summary.setText(text);
				// An empty summary is hidden so that the title stands alone.
				summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			}
			ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
			if (icon != null) {
				if (header.iconRes != 0) {
					icon.setImageResource(header.iconRes);
					icon.setVisibility(View.VISIBLE);
				} else {
					// GONE frees the icon's space; INVISIBLE keeps the space so titles line up
					// with rows that have icons.
					icon.setVisibility(headerRemoveIconIfEmpty ? View.GONE : View.INVISIBLE);
				}
			}
			// Only a header whose extras hold a colour sets a background.
			if (header.extras != null && header.extras.containsKey(EXTRA_BACKGROUND_COLOR))
				view.setBackgroundColor(header.extras.getInt(EXTRA_BACKGROUND_COLOR));
			return view;
		}
	}
}
