/*
 * A form for adding a place: name, address, cross street, city, phone, and a category picked
 * through nested dialogs. onCreate registers three APIs. It loads the regions near the latest
 * location to prefill the city, and loads the category list to build the category tree. Submitting
 * checks the name and category, then posts the fields and the location through the PlaceAdd API.
 * onDataChanged shows the server's message, then opens the new place and finishes this form.
 */
package com.vallarex.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallarex.android.R;
import com.vallarex.android.app.control.AppUI;
import com.vallarex.android.app.control.base.MyNormalActivity;
import com.vallarex.android.common.data.API;
import com.vallarex.android.common.data.Category;
import com.vallarex.android.common.data.DataHelper;
import com.vallarex.android.common.data.OperationResult;
import com.vallarex.android.common.data.Region;
import com.vallarex.android.common.util.ContextBridge;
import com.vallarex.android.common.util.UIHelper;
import com.vallarex.android.common.util.Validate;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddVenueActivity extends MyNormalActivity {

	@Override
	protected void onDestroy() {
		
		
		super.onDestroy();
	}

	public static void show(Activity me){
		Intent intent = ContextBridge.getIntentForClass(AddVenueActivity.class);
		me.startActivity(intent);
	}

	/**
	 * Built from the flat CategoryList result in onDataChanged. It is null until that result
	 * arrives.
	 */
	Category.CategoryTree categoryTree;
	/**
	 * -1 means no category chosen yet, and readyForPost rejects it.
	 */
	int selectedCategoryId=-1;

	private Button addVenueButton;
	
	private Button chooseCategoryButton;
	private EditText nameField;
	private EditText addressField;
	private EditText crossstreetField;
	private EditText cityField;
	private EditText phoneField;
	
	private TextView addVenueCategoryTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_venue);
		
		this.addVenueButton=(Button) this.findViewById(R.id.addVenueButton);
		this.chooseCategoryButton=(Button) this.findViewById(R.id.chooseCategoryButton);
		this.nameField=(EditText) this.findViewById(R.id.nameEditText);
		this.addressField=(EditText) this.findViewById(R.id.addressEditText);
		this.crossstreetField=(EditText) this.findViewById(R.id.crossstreetEditText);
		this.cityField=(EditText) this.findViewById(R.id.cityEditText);
		this.phoneField=(EditText) this.findViewById(R.id.phoneEditText);
		this.addVenueCategoryTextView=(TextView) this.findViewById(R.id.addVenueCategoryTextView);
		
		chooseCategoryButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// -1 asks the tree for its top level. Nothing is selected until the user picks an
				// entry.
				showCategoryChooser(-1,null);
			}

		});

		addVenueButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(readyForPost())
				{

	                // Field values are sent as typed, with the city under "region_name".
	                // category_id is the int chosen in the dialogs.
	                Map<String,Object> params = new HashMap<String,Object>();
	                params.put("name", nameField.getText().toString());
	                params.put("address", addressField.getText().toString());
	                params.put("crossstreet", crossstreetField.getText().toString());
	                params.put("region_name", cityField.getText().toString());
	                params.put("phone", phoneField.getText().toString());
	                params.put("category_id",selectedCategoryId);
	                AppUI.putLatestLocationToParams(params);
	                
	                // The parameters must be set before refresh. NoCache makes every valid tap
	                // post again.
	                api.setParam(API.PlaceAdd,params);
	    			UIHelper.showProgressDialog(me,me.getResources().getString(R.string.adding_place));
	    			api.refresh(API.PlaceAdd,DataHelper.CacheControl.NoCache);
				}
			}

		});
		
		api.add(API.PlaceAdd);
		api.add(API.CategoryList);
		api.add(API.RegionList);
		
		// Regions are requested for the latest known location so that onDataChanged can offer the
		// nearest one as the city.
		api.setParam(API.RegionList,AppUI.getParamsOfLatestLocation());
		
		api.refresh(API.RegionList, DataHelper.CacheControl.AcceptCache);
		api.refresh(API.CategoryList, DataHelper.CacheControl.AcceptCache);
	}



@Override
public void onDataChanged(API api, final Object objectOrList) {
    
    // Null results are ignored, which also leaves the category button disabled if the category
    // list fails.
    if(objectOrList==null) return ;
    
    if(api==API.PlaceAdd)
    {
        final OperationResult data=(OperationResult)objectOrList;
        
        Log.i("AddVenue",data.toString());
        
        // When the user dismisses the message, the new place is opened and this form finishes, so
        // Back does not return to the filled form.
        UIHelper.showConfirmationDialog(me, data.getMessage(), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		        PlaceActivity.showPlace(AddVenueActivity.this.me,data.getPlaceRent());
		        AddVenueActivity.this.me.finish();
			}
		});
    }
    
    if(api==API.RegionList)
    {
    	List<Region> data=(List<Region> )objectOrList;
    	
    	// nearest region first
    	Collections.sort(data,new Comparator<Region>(){
			@Override
			public int compare(Region object1, Region object2) {
				double d1=object1.getDistance();
				double d2=object2.getDistance();
				
				return d1<d2?-1 : (d1==d2?0 : 1);
			}
    	});

    	// Fills the city only while the field is empty, so text the user already typed is kept.
    	if(this.cityField.getText().length()==0 && !data.isEmpty())
    		this.cityField.setText(data.get(0).getName());
    }
    
    if(api==API.CategoryList)
    {
    	List<Category> data=(List<Category> )objectOrList;
        // The category button is enabled only here, once categoryTree exists for
        // showCategoryChooser to read.
        this.chooseCategoryButton.setEnabled(true);
       	categoryTree = new Category.CategoryTree(data);
    }
}

	/**
	 * Any category the user picks becomes the selection, even one that has subcategories, and its
	 * children are then offered in a new dialog. For example, if the user picks a parent and
	 * dismisses the child dialog, the parent's id stays selected. A leaf ends the descent with a
	 * toast naming the choice.
	 */
	private void showCategoryChooser(int pid,String name)
	{
		List<Category> cs=this.categoryTree.getCategoryList(pid);		

    	if(pid!=-1)
    	{
    		this.selectedCategoryId=pid;

    		this.addVenueCategoryTextView.setText(name);
    	}
    	
		if(cs!=null && cs.size()>0)
    	    showCategoryChooser(cs);
    	else
    		Toast.makeText(me.getApplicationContext(), String.format(this.getResources().getString(R.string.choosen_type_format), name), Toast.LENGTH_SHORT).show();

	}
	
	private void showCategoryChooser(final List<Category> cs){
    	// Labels are built in list order, so the dialog's item index maps back into cs.
    	CharSequence[] strings= new CharSequence[cs.size()];
    	
    	for(int i=0;i<strings.length;i++)
    		strings[i]=cs.get(i).getName();
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(me);
    	builder.setTitle(this.getResources().getString(R.string.choose_type));
    	builder.setItems(strings, new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int item) {
    	    	Category c=cs.get(item);
    	    	showCategoryChooser(c.getId(),c.getName());
    	    }
    	});
    	
    	    	AlertDialog alert = builder.create();
     	alert.show();
	}
	
	
	/**
	 * The checks run in order: the name first, then the category. Only the first missing one shows
	 * a toast and takes focus.
	 */
	public boolean readyForPost(){
		
		boolean flag=true;

		if(!Validate.hasText(this.nameField))
			flag=false;
		
	    if(!flag)
	    {
	    	UIHelper.showToast(this, this.getResources().getString(R.string.add_vanue_no_name_msg), Toast.LENGTH_LONG);
	    	this.nameField.requestFocus();
	    }
	    else
	    {
	    	if(this.selectedCategoryId==-1)
	    		flag=false;
	    	
		    if(!flag)
		    {
		    	UIHelper.showToast(this, this.getResources().getString(R.string.add_vanue_no_category_msg), Toast.LENGTH_LONG);
		    	this.addVenueCategoryTextView.requestFocus();
		    }
	    }

		return flag;
	}
	
}
