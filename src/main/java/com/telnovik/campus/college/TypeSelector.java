/*
 * Shows a grid of building, service or activity categories, chosen by the "stype" extra, and opens
 * a list search for the picked category. Three type-id arrays run parallel to their icon and arrow
 * arrays and to the name arrays built in showInfo, so one position stands for one category in all
 * of them. getIndex and getIcon turn a stored type id back into a position and then into a
 * drawable. The options menu can swap between the building and service grids without restarting
 * the activity.
 */
package com.telnovik.campus.college;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.telnovik.main.R;

public class TypeSelector extends Activity {
	/**
	 * Building type ids, in the order of the building icons and names.
	 */
	private static int buildingtypes[] = {
		0,
		1,
		2,
		3,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17,
		18,
		19,
		20,
		21,
		23,
		24,
		25,
		26,
		27,
		28
	};
	/**
	 * Activity type ids, in the order of the activity icons and names.
	 */
	private static int activitytypes[] = {
		0,
		1,
		2,
		3,
		4,
		5,
		8,
		9,
		10,
		11,
		12
	};
	/**
	 * Service type ids, in the order of the service icons and names.
	 */
	private static int servicetypes[] = {
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16
	};
	
	/**
	 * Icon resources for service.
	 */
	private static int mServicePics [] = {
		R.drawable.service_icon_all,
		R.drawable.service_icon_post,
		R.drawable.service_icon_tel,
		R.drawable.service_icon_lost,
		R.drawable.service_icon_health,
		R.drawable.service_icon_hotel,
		R.drawable.service_icon_repair,
		R.drawable.service_icon_shopping,
		R.drawable.service_icon_library,
		R.drawable.service_icon_water,
		R.drawable.service_icon_police,
		R.drawable.service_icon_network,
		R.drawable.service_icon_dormitory,
		R.drawable.service_icon_id,
		R.drawable.service_icon_mobile,
		R.drawable.service_icon_order,
		R.drawable.service_icon_classroom,
	};
	/**
	 * Arrow drawables for services, kept at the same positions as mServicePics and servicetypes so
	 * that one index picks both images for a service id.
	 */
	private static int mServiceArrows [] = {
		R.drawable.service_arrow_all,
		R.drawable.service_arrow_post,
		R.drawable.service_arrow_tel,
		R.drawable.service_arrow_lost,
		R.drawable.service_arrow_health,
		R.drawable.service_arrow_hotel,
		R.drawable.service_arrow_repair,
		R.drawable.service_arrow_shopping,
		R.drawable.service_arrow_library,
		R.drawable.service_arrow_water,
		R.drawable.service_arrow_police,
		R.drawable.service_arrow_network,
		R.drawable.service_arrow_dormitory,
		R.drawable.service_arrow_id,
		R.drawable.service_arrow_mobile,
		R.drawable.service_arrow_order,
		R.drawable.service_arrow_classroom,
	};
	/**
	 * Icon resources for buildings.
	 */
	private static int mBuildingPics[] = {
		R.drawable.activity_icon_all,
		R.drawable.building_icon_teaching,
		R.drawable.building_icon_researchbuilding,
		R.drawable.building_icon_service,
		R.drawable.building_icon_hospital,
		R.drawable.building_icon_attractions,
		R.drawable.building_icon_library,
		R.drawable.building_icon_sportscenter,
		R.drawable.building_icon_policestation,
		R.drawable.building_icon_postoffice,
		R.drawable.building_icon_bank,
		R.drawable.building_icon_market,
		R.drawable.building_icon_bookstore,
		R.drawable.building_icon_glasses,
		R.drawable.building_icon_repair,
		R.drawable.building_icon_atm,
		R.drawable.building_icon_quancun,
		R.drawable.building_icon_mobile,
		R.drawable.building_icon_haircut,
		R.drawable.building_icon_network,
		R.drawable.building_icon_printshop,
		R.drawable.building_icon_photostudio,
		R.drawable.building_icon_tickets,
		R.drawable.building_icon_dormitory,
		R.drawable.building_icon_dormitory,
		R.drawable.building_icon_restaurant,
		R.drawable.building_icon_hotel,
	};
	/**
	 * Arrow drawables for buildings, parallel to mBuildingPics and buildingtypes; all three arrays
	 * hold 27 entries and must grow or shrink together.
	 */
	private static int mBuildingArrows[] = {
		R.drawable.activity_arrow_all,
		R.drawable.building_arrow_teaching,
		R.drawable.building_arrow_researchbuilding,
		R.drawable.building_arrow_service,
		R.drawable.building_arrow_hospital,
		R.drawable.building_arrow_attractions,
		R.drawable.building_arrow_library,
		R.drawable.building_arrow_sportscenter,
		R.drawable.building_arrow_policestation,
		R.drawable.building_arrow_postoffice,
		R.drawable.building_arrow_bank,
		R.drawable.building_arrow_market,
		R.drawable.building_arrow_bookstore,
		R.drawable.building_arrow_glasses,
		R.drawable.building_arrow_repair,
		R.drawable.building_arrow_atm,
		R.drawable.building_arrow_quancun,
		R.drawable.building_arrow_mobile,
		R.drawable.building_arrow_haircut,
		R.drawable.building_arrow_network,
		R.drawable.building_arrow_printshop,
		R.drawable.building_arrow_photostudio,
		R.drawable.building_arrow_tickets,
		R.drawable.building_arrow_dormitory,
		R.drawable.building_arrow_dormitory,
		R.drawable.building_arrow_restaurant,
		R.drawable.building_arrow_hotel,
	};
	/**
	 * Icon resources for activities.
	 */
	private static int mActivityPics[] = {
		R.drawable.activity_icon_all,
		R.drawable.activity_icon_concert,
		R.drawable.activity_icon_exhibition,
		R.drawable.activity_icon_movie,
		R.drawable.activity_icon_salon,
		R.drawable.activity_icon_folk,
		R.drawable.activity_icon_sports,
		R.drawable.activity_icon_travel,
		R.drawable.activity_icon_community,
		R.drawable.activity_icon_others,
		R.drawable.activity_icon_acedemic
	};
	/**
	 * Arrow drawables for activities, parallel to mActivityPics and activitytypes, 11 entries
	 * each.
	 */
	private static int mActivityArrows[] = {
		R.drawable.activity_arrow_all,
		R.drawable.activity_arrow_concert,
		R.drawable.activity_arrow_exhibition,
		R.drawable.activity_arrow_movie,
		R.drawable.activity_arrow_salon,
		R.drawable.activity_arrow_folk,
		R.drawable.activity_arrow_sports,
		R.drawable.activity_arrow_travel,
		R.drawable.activity_arrow_community,
		R.drawable.activity_arrow_others,
		R.drawable.activity_arrow_acedemic
	};
    /**
     * Grid whose adapter showInfo replaces each time the type changes or the activity resumes.
     */
    private GridView list_view;
    private EditText text_search;
    private Button button_search;
    /**
     * Type of selector
     * 0 : building
     * 1 : service
     * 2 : activities
     */
    private int type;
	
    public int getType() {
    	return type;
    }
    
    /**
     * Position of v in list, or 0 when v is not in it.
     */
    public static int getIndex(int list[], int v) {
		// Linear scan, so the cost grows with the list length; the first match wins if an id
		// appears twice.
		int i=0;
		while(i<list.length) {
			if(v == list[i]) {
				break;
			}
			i++;
		}
		// An id that is not found falls back to position 0, the "all" entry. For example, building
		// id 4 is absent from buildingtypes, so it maps to 0.
		if(i==list.length) i=0;
		return i;
    }
    
    /**
     * Icon for a type id; icontype 0 gives the picture, 1 the arrow.
     */
    public static int getIcon(int type, int typeid, int icontype) {
    	// The id is first mapped to its array position and only then to a drawable. For example,
    	// getIcon(0, 5, 1) finds 5 at position 4 of buildingtypes and returns mBuildingArrows[4],
    	// building_arrow_hospital. Likewise, activity id 8 sits at position 6 and gives
    	// activity_icon_sports.
    	int i;
    	switch(type) {
    	case 0:
    		i = getIndex(buildingtypes, typeid);
    		if(icontype == 0) return mBuildingPics[i];
    		if(icontype == 1) return mBuildingArrows[i];
    		break;
    	case 1:
    		i = getIndex(servicetypes, typeid);
    		if(icontype == 0) return mServicePics[i];
    		if(icontype == 1) return mServiceArrows[i];
    		break;
    	case 2:
    		i = getIndex(activitytypes, typeid);
    		if(icontype == 0) return mActivityPics[i];
    		if(icontype == 1) return mActivityArrows[i];
    		break;
    	}
    	// Reached when type is not 0 to 2, or when icontype is neither 0 nor 1.
    	return R.drawable.point1;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// The selector kind is read before any views exist, because showInfo, search and the menus
    	// all branch on it.
    	type = getIntent().getExtras().getInt("stype", 0);

		/* Set the content layer */
		setContentView(R.layout.typeselector);	

		/* Find Views in layout */
        findViews();

        // Views must already be found here, since the listeners are attached to the button and
        // grid that findViews stored.
        setListeners();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
        // The grid is filled in onResume rather than onCreate, so calling onResume again after
        // type changes redraws it for the new kind.
        showInfo();
    }
    
    /**
     * Find Views in layout
     */
    private void findViews() {
    	text_search=(EditText) findViewById(R.id.TypeKeyword);
        button_search=(Button) findViewById(R.id.SearchButton);
        list_view=(GridView) findViewById(R.id.gridview);       
    }
    
    /**
     * The names are local and rebuilt on every call, and each list is ordered to match the icon
     * and id arrays passed alongside it. A type outside 0 to 2 leaves the grid's current adapter
     * in place.
     */
    private void showInfo() {
		if(type == 0) {
		    String mBuildingNames [] = {
					"全部建筑",
					"教学",
					"科研办公",
					"综合服务",
					"药店医院",
					"景点",
					"图书馆",
					"体育场馆",
					"派出所",
					"邮局",
					"银行",
					"超市",
					"书店",
					"眼镜店",
					"修车铺",
					"取款机",
					"圈存机",
					"手机营业厅",
					"理发店",
					"网络机房",
					"打印店",
					"照相馆",
					"票务",
					"紫荆公寓",
					"老楼宿舍",
					"餐厅",
					"宾馆"
			};
			// ItemAdapter receives the icons, labels and type ids of the same length, one grid
			// cell per position.
			list_view.setAdapter(new ItemAdapter(this, mBuildingPics, mBuildingNames, buildingtypes));
		}
		else if(type == 1) {
			String mServiceNames [] = {
					"全部",
					"邮件快递",
					"电话查询",
					"遗失物品",
					"健康服务",
					"校园住宿",
					"报修服务",
					"网上购物",
					"图书馆服务",
					"订水服务",
					"治安报警",
					"网络服务",
					"宿舍服务",
					"身份证学籍",
					"手机营业厅",
					"订餐服务",
					"教室申请"
			};
			list_view.setAdapter(new ItemAdapter(this, mServicePics, mServiceNames, servicetypes));
		}
		else if(type == 2) {
			String mActivityNames [] = {
					"全部",
					"音乐/演出",
					"展览",
					"电影",
					"讲座/沙龙",
					"戏剧/曲艺",
					"体育",
					"旅行",
					"公益",
					"其它",
					"学术活动"
			};
			list_view.setAdapter(new ItemAdapter(this, mActivityPics, mActivityNames, activitytypes));
		}
    }
    
	private void setListeners() {
        button_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The search button always searches with category 0, the "all" entry, using
            	// whatever keyword is in the text field.
            	search(0);
            }
        });
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The adapter's row id for the tapped cell is passed on as the category to search
            	// in.
            	search((int) id);
            }
        });
	}
	
	protected void search(int ctype) {
		String string_search=text_search.getText().toString();
		
		Intent it = new Intent(); 
		// For buildings and services the target is the list screen, which also gets the selector
		// kind through "stype".
		if(type != 2) {
			it.setClass(TypeSelector.this, ViewOnList.class);
			it.putExtra("stype", type);
		}
		// The keyword and category are added for every type, including the branch that sets no
		// target class.
		it.putExtra("keyword", string_search);
		it.putExtra("ctype", ctype);
		startActivity(it);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
        // Clearing first keeps items from piling up, because this runs every time the menu is
        // shown. Rebuilding here lets the item-2 title follow a type that was swapped after
        // onCreateOptionsMenu.
        menu.clear();
        menu.add(0, 0, 0, "收藏");
        menu.add(0,1,0,"周边信息");
        String title="";
        switch(type)
        {
        case 0:
        	title="全部服务";
        	break;
        case 1:
        	title="全部建筑";
        	break;
        }
        // Item 2 offers the other of the two grids, the service grid while buildings are shown and
        // the building grid while services are shown.
        menu.add(0,2,0,title);
        return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "收藏");//menu.add(组Id,条目id，排序分组顺序，条目显示文字)
        menu.add(0,1,0,"周边信息");
        String title="";
        switch(type)
        {
        case 0:
        	title="全部服务";
        	break;
        case 1:
        	title="全部建筑";
        	break;
        }
        menu.add(0,2,0,title);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent it = new Intent();
        switch (item.getItemId()){
        case 0:
        	// Opens the favourites list with no extras.
        	it.setClass(TypeSelector.this, FavViewOnList.class);
			startActivity(it);
			break;
        case 1:
        	it.setClass(TypeSelector.this, ViewOnList.class);
			it.putExtra("stype", type);
			// The list screen receives the current kind plus an "isNearBy" flag, and this selector
			// finishes, so going back skips it.
			it.putExtra("isNearBy", true);
        	startActivity(it);
        	finish();
			break;
        case 2:
        	switch(type)
        	{
        	case 0:
        		// Swapping between 0 and 1 reuses this same activity; type 2 has no counterpart
        		// and is left alone by the default branch.
        		type=1;
        		// Calling onResume directly re-runs showInfo, which installs the adapter for the
        		// new type.
        		this.onResume();
        		break;
        	case 1:
        		type=0;
        		this.onResume();
        		break;
        		default: break;
        	}
        	break;
		default:
			// Ids other than 0, 1 and 2 go to the framework's default handling, and only that
			// branch returns its result instead of true.
			return super.onOptionsItemSelected(item);
        }
		return true;
    }
   
}
