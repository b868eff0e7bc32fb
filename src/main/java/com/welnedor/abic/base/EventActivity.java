package com.welnedor.abic.base;

import com.welnedor.abic.R;

/**
 * The deals list: NewsActivity's paged list with EventAdapter rows; a row opens
 * order.EventContentActivity with the deal's JSON as "data".
 */
public class EventActivity extends NewsActivity {

	{
		title = "好康優惠";
		url = "https://api.familyfun.example/api/getEvents/page/";
		checkId = R.id.event;
		listId = R.id.list_event;
	}
}
