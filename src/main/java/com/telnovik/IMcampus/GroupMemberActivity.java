/*
 * Lists the members of a group fetched over the network, sorted by the pinyin spelling of their
 * real names, with a letter index and a search box. onCreate registers a Handler with NetworkUtil,
 * requests the members for the "group_id" extra and shows a progress dialog. A GROUPMEMBER_GOT
 * message copies the network result into allmembers and members and rebuilds the adapter, while
 * GROUPMEMBER_NOREP shows a failure toast. Typing in the search box refilters members from
 * allmembers and builds a fresh adapter each time, and finish unregisters the handler.
 */
package com.telnovik.IMcampus;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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

public class GroupMemberActivity extends SherlockFragmentActivity{
	private String 				group_id;
	
	private AlphabeticalAdapter lv_adapter;
	private ListView 			lv;
	
	private Context			 	ctx;
	private ProgressDialog 		waitingForMembers;
	
	private static Handler 		mHandler;
	private NetworkUtil			network;
	
	/**
	 * allmembers keeps the full fetched list; members is the subset currently shown, and each new
	 * adapter sorts it in place.
	 */
	private List<Person> 		allmembers=new ArrayList<Person>();
	private List<Person> 		members=new ArrayList<Person>();
	
	/**
	 * Values of msg.what the handler reacts to; any other code only closes the progress dialog.
	 */
	private final int GROUPMEMBER_NOREP = 20;
	private final int GROUPMEMBER_GOT = 21;
	
	protected void onCreate(Bundle savedInstanceState) {     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imcampus_groupmember);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);	//显示返回按钮
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);	//显示标题文字
			actionBar.setIcon(R.drawable.icon_chat_small);
			actionBar.setTitle("群成员");
		}
		
		ctx = this;
		mHandler=new Handler() {        
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case GROUPMEMBER_NOREP: {
						CharSequence txt = "获取群组成员列表失败！";
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(ctx, txt, duration);
						toast.show();
						break;
					}
						
					case GROUPMEMBER_GOT:
						// The fetched list replaces allmembers, and its items are appended to
						// members, so entries already in members stay there.
						allmembers=network.getMembersData();
						for(int i=0;i<allmembers.size();i++){
							members.add(allmembers.get(i));
						}
						lv_adapter=new AlphabeticalAdapter(ctx, R.layout.imcampus_groupmemlist, members);
						lv.setAdapter(lv_adapter);
						break;
				}
				// Runs after every message, so the dialog closes on success and on failure alike.
				if(waitingForMembers.isShowing()) waitingForMembers.cancel();
			};
		};
		network=new NetworkUtil(ctx, "");
		// The handler is registered before getGroupMembers is called, so the reply has somewhere
		// to go; finish undoes this registration.
		network.groupMemberRegist(mHandler);
		
		EditText edSearch = (EditText) findViewById(R.id.member_search);
		edSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change rebuilds members from scratch by matching the search text
                // against a rebuilt name string for every member; an empty search matches
                // everyone, since contains("") is true.
                members.clear();
                for (int i = 0; i < allmembers.size(); i++) {
                	String rebuild = getRebuildString(allmembers.get(i).getRealname());
                	if (isAmbiguousMatch(rebuild, s.toString())) {
                		members.add(allmembers.get(i));
                	}
                }
                // A new adapter is built instead of notifying the old one, which also re-sorts
                // members and recomputes the section headers.
                lv_adapter=new AlphabeticalAdapter(ctx, R.layout.imcampus_groupmemlist, members);
                lv.setAdapter(lv_adapter);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		group_id = getIntent().getStringExtra("group_id");
		
		lv = (ListView)this.findViewById(R.id.member_lv);
		lv_adapter=new AlphabeticalAdapter(ctx, R.layout.imcampus_groupmemlist, members);
		lv.setAdapter(lv_adapter);
		
		network.getGroupMembers(group_id);
		
		waitingForMembers=ProgressDialog.show(ctx, "", "载入中，请稍后……", true);
		// Cancelable, so the back key can dismiss the dialog before the reply arrives.
		waitingForMembers.setCancelable(true);
		waitingForMembers.show(); 
	}   
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean res = true;
		switch (item.getItemId()){
			case android.R.id.home: 
				this.finish();
				break; 
			
			default: 
				res = super.onOptionsItemSelected(item);
		}
		return res;
	}
   
	public void finish(){
		super.finish();
		// Stops member messages from reaching this activity once it closes; the up button also
		// ends up here.
		network.cancelGroupMemberRegist();
	}
   
	/**
	 * Builds the text that searches run against: the name (or a placeholder if empty), a space,
	 * the full pinyin upper-cased, a space, then each character's initial. For a name whose two
	 * characters read "zhang" and "san" the result is the name + " ZHANGSAN " + "ZS"; for "Tom" it
	 * is "Tom TOM TOM", since characters without a reading are copied upper-cased.
	 */
	private String getRebuildString(String name) {
        	String rebuild = name;   
			if (name.equals("")){
				rebuild="未添加";
			}
            rebuild += " " + getStringPinYin(name).toUpperCase() + " ";
            for (int i = 0; i < name.length(); i++) {
                String pinyin = getCharacterPinYin(name.charAt(i));
                if (pinyin == null) {
                    rebuild += new String(name.charAt(i) + "").toUpperCase();
                } else {
                    rebuild += new String(pinyin.charAt(0) + "").toUpperCase();
                }
            }
            return rebuild;
       
	}
    
	/**
	 * The key is trimmed and upper-cased; with inner spaces, every space-separated part must
	 * appear somewhere in str, otherwise a plain substring test is used. Example: "zh s" becomes
	 * ["ZH","S"], and both are found in "... ZHANGSAN ZS".
	 */
	public boolean isAmbiguousMatch(String str, String key) {
		key = key.trim().toUpperCase();
    	if (key.contains(" ")) {
    		String[] seperateKey = key.split(" ");
    		for (int i = 0; i < seperateKey.length; i++) {
    			if (!str.contains(seperateKey[i])) {
    				return false;
    			}
    		}
    		return true;
    	} else {
    		return str.contains(key);
    	}
   }
    
   /**
    * Gives the first toneless reading when a character has several, and null for characters with
    * no reading, such as Latin letters; on a format exception the trace is printed and null is
    * returned.
    */
   private String getCharacterPinYin(char c) {
       HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
       defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
       String[] pinyin = null;
       try {
           pinyin = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
       } catch (BadHanyuPinyinOutputFormatCombination e) {
           e.printStackTrace();
       }
       if (pinyin == null) {
           return null;
       }
       return pinyin[0];
   }
   
   /**
    * Characters with no reading are copied unchanged, so mixed names keep their Latin parts.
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
   
   class AlphabeticalAdapter extends ArrayAdapter<Person> implements SectionIndexer  {
	   
	   List<Person> listPerson;  
	   private String[] sections; 
       private HashMap<String, Integer> alphaIndexer;
       ArrayList<String> sectionList;
       
	   /**
	    * Sorts the given list in place by upper-cased pinyin, points members and listPerson at
	    * that same list, and records the first position of each starting letter. Example: sorted
	    * pinyin "LI", "LIU", "WANG" gives L to 0 and W to 2, so sections are ["L","W"]; empty
	    * names use the key "", which sorts before every letter.
	    */
	   public AlphabeticalAdapter(Context context, int resource, List<Person> objects) {
		   super(context, resource, objects); 
		   
		   Collections.sort(objects, new Comparator<Person>() {  
               @Override  
               public int compare(Person arg0, Person arg1) {
                   return getStringPinYin(arg0.getRealname()).toUpperCase().compareTo(getStringPinYin(arg1.getRealname()).toUpperCase());  
               }  
           });  
		   
		   members=objects;
		   alphaIndexer = new HashMap<String, Integer>();  
		   listPerson = new ArrayList<Person>();  
		   listPerson = objects;
		   for (int i = 0; i < objects.size(); i++) {  
			   
			   if(!objects.get(i).getRealname().equals("")){
			   
				   String u = (getStringPinYin(objects.get(i).getRealname())).substring(0, 1).toUpperCase();  
	
				   if (!alphaIndexer.containsKey(u))
				   {
					   alphaIndexer.put(u, i);  
				   }
			   			   
			   }else{
			   
				   String u = "";  
				   
				   if (!alphaIndexer.containsKey(u))
				   {
					   alphaIndexer.put(u, i);  
				   }
				   
			   }
		   }
		   
		   Set<String> sectionLetters = alphaIndexer.keySet();// set  
		   sectionList = new ArrayList<String>(sectionLetters); // list  
		   Collections.sort(sectionList);  
		   sections = new String[sectionList.size()]; 
		   
		   for (int i = 0; i < sectionList.size(); i++)  
		   {
			   sections[i] = sectionList.get(i);
		   }
	   }
	   
	   /**
	    * Returns the first row of the given section; the index must lie within sections.
	    */
	   public int getPositionForSection(int section)
	   {  
		   return alphaIndexer.get(sections[section]);  
	   }  
	   
	   public int getSectionForPosition(int position)
	   {  
		   return 1;  
	   }  
	   
	   public Object[] getSections() {  
		   return sections;  
	   }  
       
	   public int getCount() {  
           return listPerson.size();  
	   }  
	   
	   public long getItemId(int position)   
	   {  
		   return position;  
	   }  
	   
	   public Person getItem(int position)   
	   {  
		   return listPerson.get(position);  
	   }  
	   
	   public View getView(int position, View convertView, ViewGroup parent)   
	   {
		   // A recycled row may still show a header, so every path below sets the header's
		   // visibility.
		   final ViewHolder holder;
		   
		   if (convertView == null)
		   {
			   LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   convertView = layoutInflater.inflate(R.layout.imcampus_groupmemlist,null);
			   holder = new ViewHolder();
			   
			   holder.mood = (TextView)convertView.findViewById(R.id.people_mood);
			   holder.header = (TextView)convertView.findViewById(R.id.people_header);
			   holder.realname = (TextView)convertView.findViewById(R.id.people_realname);
			   convertView.setTag(holder);
		   
		   }else
		   {
			   holder = (ViewHolder)convertView.getTag();
		   }
           
		   // A header shows only on a row that is the first position of some section, with that
		   // section's letter. With L at 0 and W at 2, row 1 passes L, stops at W because 1 < 2
		   // and hides its header; row 2 equals W's position and shows "W". If no section matches,
		   // the header is hidden after the loop.
		   int i=0;
		   while(i<sectionList.size()){
			   if(position == alphaIndexer.get(sections[i]))
			   {
				   holder.header.setVisibility(View.VISIBLE);  
				   holder.header.setText(sections[i]);  
				   break;
			   }else if(position <= alphaIndexer.get(sections[i]))
			   {
				   if (position < alphaIndexer.get(sections[i]))
				   {
					   holder.header.setVisibility(View.GONE);
					   break;
				   }
			   }
			   i++;
		   }
		   
		   if(i == sectionList.size()){
			   holder.header.setVisibility(View.GONE);
		   }
 
		   if(listPerson.get(position).getRealname().equals("")){
			   holder.realname.setText("未填写");
		   }else{
			   holder.realname.setText(listPerson.get(position).getRealname());
		   }
		   
		   if(listPerson.get(position).getMood().equals("")){
			   holder.mood.setText("什麽也沒寫");
		   }else{
			   // Moods longer than 28 characters are cut to their first 25 plus "...", so a
			   // 30-character mood shows 25 characters; 28 or fewer show whole.
			   holder.mood.setText(listPerson.get(position).getMood().length()>28?listPerson.get(position).getMood().substring(0, 25)+"...":listPerson.get(position).getMood());
		   }
		   
		   return convertView;
	   }  
   }
   
   /**
    * Holds a row's text views in the row's tag, so recycled rows skip findViewById.
    */
   class ViewHolder
   {
	   public TextView username;
	   public TextView usertype;
	   public TextView realname;
	   public TextView header;
	   public TextView mood;
   }
}
