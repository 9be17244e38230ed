/*
 * Builds the help list from two string arrays, pairing questions[i] with answers[i] into one group
 * that holds a single child, and hands the groups to AdapterInfoList on an animated expandable
 * list whose group taps toggle with animation.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;

import nec.idunnololz.widgets.AnimatedExpandableListView;

/**
 * Help and support (drawer row 10): the questions, each opening to show its answer. It is started
 * without finishing the caller, so the cancel icon and Back return there.
 */
public class ActivityInfoHelp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_help);
		init();
	}

	private void init() {
		findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String[] questions = getResources().getStringArray(R.array.help_questions);
		// answers must have at least as many entries as questions, or the loop below throws on
		// answers[i].
		String[] answers = getResources().getStringArray(R.array.help_answers);
		ArrayList<DataInfoGroupItem> groups = new ArrayList<DataInfoGroupItem>();
		for (int i = 0; i < questions.length; i++) {
			DataInfoGroupItem group = new DataInfoGroupItem(questions[i]);
			group.items.add(new DataInfoChildItem(answers[i]));
			groups.add(group);
		}

		final AnimatedExpandableListView elv = (AnimatedExpandableListView) findViewById(R.id.elv_info);
		AdapterInfoList adapter = new AdapterInfoList(this);
		adapter.setData(groups);
		elv.setAdapter(adapter);
		// setData fills the adapter before it is attached; the notify then redraws from those
		// groups.
		adapter.notifyDataSetChanged();
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (elv.isGroupExpanded(groupPosition)) {
					elv.collapseGroupWithAnimation(groupPosition);
				} else {
					elv.expandGroupWithAnimation(groupPosition);
				}
				// Returning true consumes the tap, so the list's own non-animated expand does not
				// also run.
				return true;
			}
		});
	}
}
