/*
 * Handles taps on rows of the notice list in MyNoticeActivity by reading the Notice stored as the
 * tag on the row's new_content view.
 */
package com.norrenor.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.norrenor.R;
import com.norrenor.openfire.bean.Notice;

//点击通知项的监听器
	 class NoticeItemClickListener implements OnItemClickListener {
		 final MyNoticeActivity activity;

		 NoticeItemClickListener(MyNoticeActivity activity) {
			this.activity = activity;
		}

		 public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Notice notice = (Notice) view.findViewById(R.id.new_content)
					.getTag();
			// Friend-request notices are processed only while their status is 1. System messages
			// open SystemNoticeDetailActivity with the notice id, for a result with request code
			// 1. Any other case does nothing.
			if (Notice.ADD_FRIEND == notice.getNoticeType().intValue() && notice.getStatus().intValue() == 1) {
				activity.processNotice(notice);
			} else if (Notice.SYS_MSG == notice.getNoticeType().intValue()) {
				Intent intent = new Intent(MyNoticeActivity.appContext,
						SystemNoticeDetailActivity.class);
				intent.putExtra("notice_id", notice.getId());
				activity.startActivityForResult(intent, 1);
			}

		}
	}
