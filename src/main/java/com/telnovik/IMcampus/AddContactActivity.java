/*
 * Lets the user pick friends from the app's local friend table and copy them into the device
 * address book under a contact group titled TelnoVik. onCreate finds or creates that group, loads
 * friends from a per-user SQLite table into persons, and starts a parallel record list of
 * selection flags. The adapter then sorts persons by pinyin and builds letter sections. Checkbox
 * clicks in getView flip record entries by position, and the add menu item walks persons and
 * record together, skipping friends that contactExists finds already in the group and inserting
 * the rest through batches of contacts-provider operations.
 */
package com.telnovik.IMcampus;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.telnovik.configuration.DeviceDetection;
import com.telnovik.main.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class AddContactActivity extends SherlockFragmentActivity {
	
	/**
	 * Id of the logged-in user from shared preferences; it is appended to the friend table name.
	 */
	private String user_id;
	private ListView lv;
	private AlphabeticalAdapter lv_adapter;
	/**
	 * persons and record are parallel: record.get(i) is the checkbox state for persons.get(i).
	 * They stay aligned after the adapter sorts persons only because every flag is still false at
	 * that moment.
	 */
	private List<Person> persons = new ArrayList<Person>();
	private List<Boolean> record = new ArrayList<Boolean>();
	/**
	 * Row id of the TelnoVik contacts group; stays 0 if the group can be neither found nor
	 * created.
	 */
	private int contact_groupid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (DeviceDetection.IS_DEVICE_SAMSUNG) {
			setTheme(R.style.GreenThemeSamsung);
		} else {
			setTheme(R.style.GreenTheme);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.imcampus_addcontact);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setIcon(R.drawable.icon_chat_small);
			actionBar.setTitle("导出到通讯录");
		}
		
		SharedPreferences preferences = getSharedPreferences("campus_im", Context.MODE_PRIVATE);
		user_id = preferences.getString("user_id", "");
		
		//对联系人群组的处理和建立
		String[] projection = {ContactsContract.Groups._ID};
		// Looks the group up by title; if several groups share the title, the first row returned
		// wins.
		Cursor group = this.getContentResolver().query(Groups.CONTENT_URI, projection, "title= 'TelnoVik'", null, null);
		if (group.moveToNext())
			contact_groupid = group.getInt(0);
		else {
			// The group is inserted and then queried again by title to learn its id. On any
			// exception the id stays 0 and the cursor is closed below.
			try {
				ContentValues values = new ContentValues();
				values.put(Groups.TITLE, "TelnoVik");
				this.getContentResolver().insert(Groups.CONTENT_URI, values);
				group.close();
				group = this.getContentResolver().query(Groups.CONTENT_URI, projection, "title= 'TelnoVik'", null, null);
				group.moveToNext();
				contact_groupid = group.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		group.close();
		
		//读取好友信息
		DatabaseHelper dbHelper = new DatabaseHelper(this, "test_info");
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from message_friend_" + user_id, null);
		// Each friend row becomes one Person plus one unchecked flag, so both lists grow together.
		while (cursor.moveToNext()) {
			Person person = new Person();
			person.setRealname(cursor.getString(cursor.getColumnIndex("realname")));
			person.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			person.setPhone_number(cursor.getString(cursor.getColumnIndex("phone_number")));		
			persons.add(person);
			
			this.record.add(false);
		}
		cursor.close();
		db.close();
		dbHelper.close();
		
		//设置ListView
		this.lv_adapter = new AlphabeticalAdapter(this, R.layout.imcampus_addlist, persons);
		lv = (ListView) findViewById(R.id.message_contact);
		// The adapter constructor has already sorted persons in place by pinyin, so list
		// positions, record indices and getView positions all refer to the sorted order.
		lv.setAdapter(lv_adapter);
	}
	
	/**
	 * Returns the first toneless pinyin reading of one character, or null when the library has
	 * none, such as for Latin letters or digits. For a character with several readings only the
	 * first is used.
	 */
	private String getCharacterPinYin(char c) {
		HanyuPinyinOutputFormat hanyuFromat = new HanyuPinyinOutputFormat();
		hanyuFromat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		String[] pinyin = null;
		try {
			pinyin = PinyinHelper.toHanyuPinyinStringArray(c, hanyuFromat);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		if (pinyin == null)
			return null;
		return pinyin[0];
	}
	
	/**
	 * Builds a sort key by replacing each Chinese character with its toneless pinyin and keeping
	 * every other character as it is, with no separators; a name ending in "A1" keeps "A1"
	 * literally.
	 */
	public String getStringPinYin(String str) {
		StringBuilder sb = new StringBuilder();
		String tempPinyin = null;
		for (int i = 0; i < str.length(); ++i) {
			tempPinyin = getCharacterPinYin(str.charAt(i));
			if (tempPinyin == null) {
				sb.append(str.charAt(i));
			} else {
				sb.append(tempPinyin);
			}
		}
		return sb.toString();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.imcampus_add_contact, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		// count1 and firstname1 track checked friends already in the group, count2 and firstname2
		// those inserted. Each firstname ends up holding the last such name in list order, not the
		// first.
		case R.id.im_campus_add:
			int count1 = 0, count2 = 0;
			String firstname1 = "", firstname2 = "";
			for (int i = 0; i < persons.size(); i++) {
				if (record.get(i).equals(true)) {
					if (!contactExists(persons.get(i).getRealname(), persons.get(i).getPhone_number())) {
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						// Operation 0 creates a raw contact with no account. Every later operation
						// uses withValueBackReference(..., 0) to take the raw contact id produced
						// by this insert, so this one must stay first.
						ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
						//Name
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
								.withValue(StructuredName.DISPLAY_NAME, persons.get(i).getRealname())
								.build());
						//Phone number
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, persons.get(i).getPhone_number())
								.withValue(Phone.TYPE, Phone.TYPE_MOBILE)
								.build());
						//Email
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
								.withValue(Email.DATA, persons.get(i).getEmail())
								.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
								.build());
						//Group
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, this.contact_groupid)
								.build());
						// One batch per friend, so a failure affects only that friend: it shows a
						// failure toast, is logged, and is counted in neither total.
						try {
							this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
							firstname2 = persons.get(i).getRealname();
							count2++;
						} catch (Exception e) {
							Context ctx = getApplicationContext();
							CharSequence txt = getString(R.string.contactCreationFailure);
							int duration = Toast.LENGTH_SHORT;
							Toast toast = Toast.makeText(ctx, txt, duration);
							toast.show();
							Log.e(getLocalClassName(), "Exceptoin encoutered while inserting contact: " + e);
						}
					} else {
						firstname1 = persons.get(i).getRealname();
						count1++;
					}
				}
			}
			// Example: three friends checked, one already present and two inserted, gives the
			// "already exists" toast with count 1 and the success toast with count 2. The prompt
			// to select contacts appears only when no insert succeeded and no flag is set.
			Context ctx = getApplicationContext();
			int duration = Toast.LENGTH_SHORT;
			if (count1 != 0) {
				ctx = getApplicationContext();
				CharSequence txt = firstname1 + "等" + count1 + "位好友已存在于通讯录中，不能重复导入!";
				Toast toast = Toast.makeText(ctx, txt, duration);
				toast.show();
			}
			if (count2 != 0) {
				CharSequence txt = firstname2 + "等" + count2 + "位好友成功导入!";
				Toast toast = Toast.makeText(ctx, txt, duration);
				toast.show();
			} else if (!record.contains(true)) {
				CharSequence txt = "请选择联系人!";
				Toast toast = Toast.makeText(ctx, txt, duration);
				toast.show();
			}
			handled = true;
			break;
		default:
            handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Returns true when the Data table has a row whose display name equals name and whose data1
	 * column equals the group id. Group-membership rows keep the group row id in data1, so a
	 * same-named contact already in the TelnoVik group is found. name must not be null.
	 */
	private Boolean contactExists(Object name, Object phone) {
		ContentResolver contentResolver = getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Data.DISPLAY_NAME};
		String selection =  ContactsContract.Data.DISPLAY_NAME + " = ? AND data1=" + this.contact_groupid;
		String[] selectionArgs = {name.toString()};
		String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
		Boolean found = cursor.moveToNext();
		cursor.close();
		return found;
	}
	
	/**
	 * Adapter over the sorted friend list that also implements SectionIndexer, so the list can
	 * jump by the first pinyin letter.
	 */
	class AlphabeticalAdapter extends ArrayAdapter<Person> implements SectionIndexer {
		/**
		 * Maps each section letter to the first position whose name starts with it.
		 */
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;
		ArrayList<String> sectionList;
		List<Person> listPerson;
		Context context;
		/**
		 * Caches one inflated row per position; convertView is not used, so every position keeps
		 * its own view.
		 */
		HashMap<Integer, View> map;

		public AlphabeticalAdapter(Context c, int resource, List<Person> data) {
			super(c, resource, data);
			context = c;
			
			// Sorts the caller's list in place by uppercase pinyin; because data is the activity's
			// persons list, the activity sees the same order.
			Collections.sort(data, new Comparator<Person>(){
				@Override
				public int compare(Person lhs, Person rhs) {
					return getStringPinYin(lhs.getRealname()).toUpperCase().compareTo(getStringPinYin(rhs.getRealname()).toUpperCase());
				}
            });
			persons = data;

			alphaIndexer = new HashMap<String, Integer>();
			listPerson = new ArrayList<Person>();
			listPerson = data;
			map = new HashMap<Integer, View>();

			// here we have the names and the section indexes
			// need to set up an array and a hashMap to build the sections
			String s = "";
			// Example: sorted keys ALICE, LISI, LIU, ZHANG give alphaIndexer {A:0, L:1, Z:3}.
			// Empty names share the "" key; it sorts first here and in the comparator, so it maps
			// to position 0.
			for (int i = 0; i < data.size(); i++) {
				if (!data.get(i).getRealname().equals("")) {
					s = getStringPinYin(data.get(i).getRealname()).substring(0, 1).toUpperCase();
					if (!alphaIndexer.containsKey(s)) {
						alphaIndexer.put(s, i); // we add a new index
					}
				} else {
					s = "";
					if (!alphaIndexer.containsKey(s)) {
						alphaIndexer.put(s, i); // we add a new index
					}
				}
			}

			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			sectionList = new ArrayList<String>(sectionLetters);

			// Sections become the letters in sorted order. Since the rows are sorted by the same
			// key, section start positions increase along this array.
			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			for (int i = 0; i < sectionList.size(); i++) {
				sections[i] = sectionList.get(i);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// First row of the given section; section must be a valid index into sections.
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getCount() {
			return listPerson.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Person getItem(int position) {
			return listPerson.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A row is inflated and given a holder only the first time its position is shown;
			// later calls reuse the cached view.
			if (map.get(position) == null) {
				view = ((LayoutInflater) context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.imcampus_addlist, null);
				holder = new ViewHolder();
				holder.header = (TextView) view
						.findViewById(R.id.people_header);
				holder.realname = (TextView) view
						.findViewById(R.id.people_realname);
				holder.phonenumber = (TextView) view
						.findViewById(R.id.people_phonenumber);
				holder.email = (TextView) view
						.findViewById(R.id.people_email);
				holder.itemFlag = (CheckBox) view.findViewById(R.id.contactFlag);
				
				// cache the row view per position
				map.put(position, view);
				view.setTag(holder);
			} else {
				view = map.get(position);
				holder = (ViewHolder) view.getTag();
			}
			
			// The listener is set again on each call because it captures position; a click flips
			// the flag and mirrors the new value on the box.
			holder.itemFlag.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (record.get(position).equals(true))
						record.set(position, false);
					else record.set(position, true);
					((CheckBox)v).setChecked(record.get(position).equals(true));
				}
            });
			holder.itemFlag.setChecked(record.get(position).equals(true));
			// set the value to text view

			int i = 0;
			// Shows the header only on the first row of a section. With {A:0, L:3}, position 3
			// passes A and matches L, showing "L". Position 1 passes A, meets L's start 3 and
			// hides. A position beyond every start leaves the loop with i equal to the size and
			// also hides. A hidden header is never shown again, which holds because each position
			// has its own cached view.
			for (i = 0; i < sectionList.size(); i++) {
				if (position == alphaIndexer.get(sections[i])) {
					holder.header.setText(sections[i]);
					break;
				} else if (position > alphaIndexer.get(sections[i])) {
					continue;
				} else if (position < alphaIndexer.get(sections[i])) {
					holder.header.setVisibility(View.GONE);
					break;
				}
			}
			if (i == sectionList.size())
				holder.header.setVisibility(View.GONE);
			// An empty name, phone or email shows placeholder text instead of a blank.
			if (listPerson.get(position).getRealname().equals("")) {
				holder.realname.setText("未填写");
			} else {
				holder.realname.setText(listPerson.get(position).getRealname());
			}
			if ("".equals(listPerson.get(position).getPhone_number())) {
				holder.phonenumber.setText("电话：未添加");
			} else {
				holder.phonenumber.setText("电话：" + listPerson.get(position).getPhone_number());
			}
			if ("".equals(listPerson.get(position).getEmail())) {
				holder.email.setText("邮箱：未添加");
			} else {
				holder.email.setText("邮箱：" + listPerson.get(position).getEmail());
			}
			return view;
		}
	}
	/**
	 * Holds a row's child views and is stored as the view tag, so cached rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView header;
		public TextView realname;
		public TextView phonenumber;
		public TextView email;
		public CheckBox itemFlag;
	}	
}
