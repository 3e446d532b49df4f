/*
 * Shows the signed-in user's friends as a list sorted by the pinyin of their real names, with
 * letter headers, a search box and a tap that opens HistoryActivity. The list is filled either by
 * a DatabaseUtil callback started in onCreateView or by refreshData; once refreshData has run,
 * later database results are ignored. allpersons holds the full set and persons the rows on
 * screen, and every change builds a new AlphabeticalAdapter over persons. That adapter sorts the
 * list in place and works out the section headers. newInstance must be used, because the static
 * context it stores is used for every adapter and for row inflation.
 */
package com.telnovik.IMcampus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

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

public class MyFragment3 extends Fragment {
	
	//启动该activity对应的fragment的时候必须调用这个函数才能传本context
	public static MyFragment3 newInstance(Context context) {
		// The context is kept in a static field, so it is shared by every instance and must be set
		// before onCreateView builds an adapter.
		ctx = context;
	    MyFragment3 f = new MyFragment3();

	    Bundle args = new Bundle();
	    
	    f.setArguments(args);
	    return f;
	}

	
	/**
	 * Full friend list that searches filter from; persons below is the filtered, sorted subset
	 * that the list view shows.
	 */
	private List<Person> allpersons= new ArrayList<Person>();
	private List<Person> persons = new ArrayList<Person>();
	private static Context ctx=null;
	private ListView lv;
	private String user_id;
	private static final String TEXT_CHAT="CHAT";
	/**
	 * Set by refreshData so that a database callback arriving later cannot overwrite the data it
	 * pushed.
	 */
	private boolean getok=false;// true->数据已由refreshData提供

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.imcampus_myfragment3, container, false);
		
		
		SharedPreferences sp = getActivity().getSharedPreferences("campus_im",
				getActivity().MODE_PRIVATE);
		user_id= sp.getString("user_id", "");// 取出来用户的id，唯一的
		// An empty stored id falls back to a fixed default account, so the database request always
		// has an id to send.
		if (user_id.equalsIgnoreCase(""))
			user_id="1000015";//默认用户

		EditText search=(EditText)view.findViewById(R.id.friend_search);

		search.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke refilters from scratch: every friend's search string is rebuilt
				// and tested against the whole query. An empty query matches everyone, so the full
				// list comes back.
				persons.clear();
				for(int i=0;i<allpersons.size();i++){
					String temp=getRebuildString(allpersons.get(i).getRealname());	
					if(isAmbiguousMatch(temp,s.toString()))
						persons.add(allpersons.get(i));
				}
				lv_adapter = new AlphabeticalAdapter(ctx, R.layout.imcampus_listitem,persons);
				lv.setAdapter(lv_adapter);

		}});
		
		lv=(ListView)view.findViewById(R.id.message_lv);
		lv_adapter = new AlphabeticalAdapter(ctx, R.layout.imcampus_listitem,persons);
		lv.setAdapter(lv_adapter);		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter's own list is read because the row positions follow its
				// pinyin-sorted order.
				String name=lv_adapter.listPerson.get(position).getRealname().toString();
				String user_id=lv_adapter.listPerson.get(position).getUserId().toString();
				Intent historyIntent=new Intent();
				historyIntent.setClass(getActivity(), HistoryActivity.class);
				historyIntent.putExtra("to_name", name);
				historyIntent.putExtra("group_id", "");
				historyIntent.putExtra("user_id",user_id);
				startActivity(historyIntent);
			}});
		// applyForGetData(2) starts the request, and whatToPost2 receives the friend list;
		// allpersons then points at that same list object.
		new DatabaseUtil(ctx,user_id){
			public void whatToPost2(List<Person> friend) {				
				if(!getok){//refreshData提供数据后不再使用数据库结果
					allpersons=friend;
					for(int i=0;i<friend.size();i++){
						persons.add(allpersons.get(i));
					}
					lv_adapter = new AlphabeticalAdapter(ctx, R.layout.imcampus_listitem,persons);
					lv.setAdapter(lv_adapter);
				}
			}
		}.applyForGetData(2);	
		return view;
	}
	private AlphabeticalAdapter lv_adapter;
	/**
	 * Copies the given list into both allpersons and persons, rebuilds the adapter and blocks any
	 * later database result through getok. lv must already exist, so this only works after
	 * onCreateView.
	 */
	public void refreshData(List<Person> friend){
		getok=true;
		allpersons.clear();
		persons.clear();
		for(int i=0;i<friend.size();i++){
			allpersons.add(friend.get(i));
			persons.add(friend.get(i));
		}
		lv_adapter = new AlphabeticalAdapter(ctx, R.layout.imcampus_listitem,persons);
		lv.setAdapter(lv_adapter);
	}

	//拼出用于搜索的字符串：姓名、完整拼音（大写）、拼音首字母（大写）
	private String getRebuildString(String ss){
		// Builds the text that searches run against: the name, then its full pinyin in upper case,
		// then the upper-case initials. For example, a name whose characters read zhang and san
		// gives "张三 ZHANGSAN ZS". An empty name gives "未添加" followed by two spaces.
		String temp="";
		if(ss.equals(""))temp="未添加";
		else temp=ss;
		temp+=" "+getStringPinYin(ss).toUpperCase()+" ";
		for(int i=0;i<ss.length();i++){
			String t=this.getCharacterPinYin(ss.charAt(i));
			if(t==null)temp+=(""+ss.charAt(i)).toUpperCase();
			else temp+=((""+t.charAt(0))).toUpperCase();
		}
		return temp;
		
	}
	/**
	 * The query is trimmed and upper-cased. With spaces in it, every space-separated token must
	 * appear somewhere in ss, so "ZHANG S" matches "张三 ZHANGSAN ZS". Without spaces it is a plain
	 * substring test.
	 */
	public boolean isAmbiguousMatch(String ss,String s){
		s=s.trim().toUpperCase();
		if(s.contains(" ")){
			String[] tokens=s.split(" ");
			for(int i=0;i<tokens.length;i++){
				if(!ss.contains(tokens[i]))return false;
			}
			return true;
		}
		return ss.contains(s);
		
	}	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    /**
     * 返回该字符的第一个不带声调的拼音，非汉字返回null
     * @param c
     * @return
     */
    private String getCharacterPinYin(char c) {  
        // Only the first reading is taken for characters with several readings, and tones are
        // dropped. If the format throws, pinyin stays null and the character is treated like a
        // non-Chinese one.
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();  
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
        String[] pinyin = null;  
        try {  
            pinyin = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);  
        } catch (BadHanyuPinyinOutputFormatCombination e) {  
            e.printStackTrace();  
        }  
        //如果c不是汉字，toHanyuPinyinStringArray会返回null  
        if (pinyin == null)  
            return null;    
        return pinyin[0];  
    } 
    
    /**
     * Joins the per-character pinyin with no separators and keeps non-Chinese characters as they
     * are. Both sorting and section letters rely on this.
     */
    public String getStringPinYin(String str) {  
        StringBuilder sb = new StringBuilder();  
        String tempPinyin = null;  
        for (int i = 0; i < str.length(); ++i) {  
            tempPinyin = getCharacterPinYin(str.charAt(i));  
            if (tempPinyin == null) {  
                //如果str.charAt(i)不是汉字，则原样拼接  
                sb.append(str.charAt(i));  
            }  
            else {  
                sb.append(tempPinyin);  
            }  
        }  
        return sb.toString(); 
    }
    	
	/**
	 * Only logs the call; it does not reload any data.
	 */
	public void refresh(){
		Log.v("MyFragment3", "refresh called");
	}
	/**
	 * Caches a row's four text views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder{
		public TextView header;
		public TextView mood;//需要显示的心情
		public TextView realname;//需要显示的名字
		public TextView usertype;
	}

	class AlphabeticalAdapter extends ArrayAdapter<Person> implements
			SectionIndexer {
		private String[] sections;
		private HashMap<String, Integer> alphaIndexer;
        ArrayList<String> sectionList;
	    List<Person> listPerson;

		public AlphabeticalAdapter(Context c, int resource, List<Person> data) {
			super(c, resource, data);
			
	        // Sorts the caller's list in place by upper-case full pinyin. Empty names produce
	        // empty pinyin, so they come first.
	        Collections.sort(data, new Comparator<Person>(){
	            @Override
	            public int compare(Person lhs, Person rhs) {
	                return getStringPinYin(lhs.getRealname()).toUpperCase().compareTo(getStringPinYin(rhs.getRealname()).toUpperCase());
	            }
	        });
			
            // Points the fragment's persons field at this adapter's list, so later filtering
            // changes the very list being shown.
            persons=data;
			alphaIndexer = new HashMap<String, Integer>();
			listPerson=new ArrayList<Person>();
			listPerson=data;			
			// Records the first index of each initial letter in the sorted list, for example A→0
			// and B→3. Every empty name shares the key "", which therefore maps to 0.
			for (int i = 0; i < data.size(); i++) {
		    	String s;
		    	if(!data.get(i).getRealname().equals("")){
			        s = getStringPinYin(data.get(i).getRealname()).substring(0, 1).toUpperCase();
			        if (!alphaIndexer.containsKey(s)) {
			            alphaIndexer.put(s, i);
			        }
		    	}
		    	else{
			        s =""; 
			        if (!alphaIndexer.containsKey(s)) {
			            alphaIndexer.put(s, i);
			        }
		    	}
			}
	        // The section letters come out of a hash map in no set order, so they are sorted to
	        // line up with the list order.
	        Set<String> sectionLetters = alphaIndexer.keySet();
	        sectionList = new ArrayList<String>(sectionLetters);
	        Collections.sort(sectionList);
	        sections = new String[sectionList.size()];
	        for (int i = 0; i < sectionList.size(); i++) {
	            sections[i] = sectionList.get(i);
	        }
		}
	    /**
	     * Turns a section number into the first list position holding that letter.
	     */
	    public int getPositionForSection(int section) {
	        return alphaIndexer.get(sections[section]);
	    }
	    public int getSectionForPosition(int position) {
	        return 1;
	    }

	    public Object[] getSections() {
	        return sections;
	    }
	    public int getCount(){
	    	return listPerson.size();
	    }

	    public long getItemId(int position) {
	        return position;
	    }
		
	    
	    public Person getItem(int position) {
	        return listPerson.get(position);
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;
			if (view == null) {				
		        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService
		        	      (Context.LAYOUT_INFLATER_SERVICE);					
				view = inflater.inflate(R.layout.imcampus_listitem, null);
				holder=new ViewHolder();
				holder.mood = (TextView)view.findViewById(R.id.people_mood);
				holder.header= (TextView)view.findViewById(R.id.people_header);
				holder.realname=(TextView)view.findViewById(R.id.people_realname);				
			    holder.usertype=(TextView)view.findViewById(R.id.people_usertype);	
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

	        // Finds the first section that starts at or after this position. Using the A→0, B→3
	        // example: position 3 equals B's start, so the "B" header is shown; position 2 is
	        // below 3, so the header is hidden.
	        int i;
	        for (i = 0; i < sectionList.size(); i++) {
	            if (position == alphaIndexer.get(sections[i])) {
	                holder.header.setText(sections[i]);
	                holder.header.setVisibility(View.VISIBLE);               
	                break;
	            } else if ((position <= alphaIndexer.get(sections[i])) && (position < alphaIndexer.get(sections[i]))) {
	                holder.header.setVisibility(View.GONE);	              
	                break;
	            }
	        }
	        // The loop found no section starting at or after this position, so the row is past the
	        // last section start and gets no header.
	        if (i == sectionList.size()) {
	            holder.header.setVisibility(View.GONE);
	        }
	        if(listPerson.get(position).getRealname().equals("")){
	        	holder.realname.setText("未填写");
	        }
	        else{
				holder.realname.setText(listPerson.get(position).getRealname());
	        }
	        if(listPerson.get(position).getMood().equals("")){
				holder.mood.setText("什麽也沒寫");
	        }
	        else{
	        	// A mood longer than 28 characters is cut to its first 25 characters plus "...". A
	        	// 30-character mood therefore shows as 28 characters.
	        	holder.mood.setText(listPerson.get(position).getMood().length()>28?
	        			listPerson.get(position).getMood().substring(0, 25)+"...":
	        			listPerson.get(position).getMood());
	        }
			// "管理员" gets the yellow badge and "教师" the green one; any other value, empty included,
			// is labelled 学生 with the blue badge.
			if(listPerson.get(position).getUser_type().equals("管理员")){
				holder.usertype.setBackgroundResource(R.drawable.imcampus_corner_yellow);
				holder.usertype.setText("管理员");
				
			}
			else if(listPerson.get(position).getUser_type().equals("教师")){
				holder.usertype.setBackgroundResource(R.drawable.imcampus_corner_green);
				holder.usertype.setText("教  师");
			}
			else{
				holder.usertype.setBackgroundResource(R.drawable.imcampus_corner_blue);
				holder.usertype.setText("学  生");		
			}
					

			return view;
		}
	}

}
