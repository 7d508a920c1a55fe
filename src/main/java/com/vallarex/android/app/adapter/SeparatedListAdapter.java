/*
 * Merges several section adapters into one list, with a header row in front of each section.
 * headers and sections are parallel lists that only addSection and clear change, so index i in one
 * always matches index i in the other. Each lookup walks the sections, subtracting each section's
 * item count plus one until the position falls inside a section. It then passes the
 * section-relative position to that section's adapter. One observer is registered on every
 * section, so a change in any section refreshes the whole list. release unregisters that observer
 * and nulls the fields, after which the adapter cannot be used.
 */
package com.vallarex.android.app.adapter;

import android.app.ListActivity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.vallarex.android.R;
import com.vallarex.android.common.Releaseable;

import java.util.ArrayList;
import java.util.List;

	public class SeparatedListAdapter extends BaseAdapter implements ObservableAdapter, NotifiableAdapter, Releaseable {

		/**
		 * These flags let a section choose its first-row background in hackTheRowBelowSection.
		 * isStandardStyleListAdapter turns the restyling on, and isStaticStyle picks the static or
		 * the normal "first" drawable.
		 */
		public interface StandardStyleListAdapter {
			boolean isStandardStyleListAdapter();
			boolean isStaticStyle();
		}

		/**
		 * Header view types are 0 for a titled header and 1 for a null title, so section row types
		 * start at 2.
		 */
		public final static int TYPE_SECTION_HEADER_EMPTY = 1;

		public final static int TYPE_SECTION_HEADER = 0;

		private ArrayAdapter<String> headers;
		private List<Adapter> sections = new ArrayList<Adapter>();
		/**
		 * The observer is shared by all sections so that clear and release can unregister it from
		 * each of them.
		 */
		private DataSetObserver mDataSetObserver = new DataSetObserver() {
	        @Override
	        public void onChanged() {
	            notifyDataSetChanged();
	        }
	    };
	    ListActivity activity;

		public SeparatedListAdapter(ListActivity context,int headerlayoutid) {
	    	activity=context;
			headers = new ArrayAdapter<String>(context, headerlayoutid);
		}

		public SeparatedListAdapter(ListActivity context) {
			this (context, R.layout.standardlist_header);
		}

		public static SeparatedListAdapter wrapAdapterWithHeader(
				ListActivity context,
				String headerText,
				ListAdapter adapter
		) {
			return wrapAdapterWithHeader(context, headerText, adapter, R.layout.standardlist_header);
		}

		private static SeparatedListAdapter wrapAdapterWithHeader(
				ListActivity context,
				String headerText,
				ListAdapter adapter,
				int headerlayoutid
		) {
			SeparatedListAdapter result = new SeparatedListAdapter(context, headerlayoutid);

			result.addSection(headerText, adapter);
			return result;
		}

		/**
		 * The adapter must be non-null, as it is registered on at once. A null title gives the
		 * section an untitled header.
		 */
		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.add(adapter);
			adapter.registerDataSetObserver(mDataSetObserver);
		}

		public int getSectionCount() {
			return headers.getCount();
		}

		public Adapter getSection(int id) {
			return sections.get(id);
		}

		/**
		 * This forwards removeObserver only to sections that are ObservableAdapter. It does not
		 * unregister mDataSetObserver itself.
		 */
		@Override
		public void removeObserver() {
			for (Adapter section : sections) {
                if (section instanceof ObservableAdapter) {
	                ObservableAdapter adapter = (ObservableAdapter) section;
	                adapter.removeObserver();
                }
	        }
	    }

		/**
		 * Sections are unregistered before they are dropped, so they no longer refresh this
		 * adapter.
		 */
		public void clear() {
			for (Adapter section : sections)
				section.unregisterDataSetObserver(mDataSetObserver);
			headers.clear();
			sections.clear();
			notifyDataSetInvalidated();
		}

		/**
		 * Example with sections A of 2 items and B of 3: position 0 is header A, 1 and 2 are A's
		 * items 0 and 1, 3 is header B, and 4 to 6 are B's items 0 to 2. Any position past the end
		 * returns null.
		 */
		@Override
		public Object getItem(int position) {

			Object item = null;

			for (int i = 0; i < headers.getCount(); i++) {
				String section = headers.getItem(i);
				Adapter adapter = sections.get(i);

            	int size = adapter == null ? 0 : adapter.getCount() + 1;

            	if (position == 0) {
            		item = section;
            		break;
            	}
            	if (position < size) {
            		item = adapter.getItem(position - 1);
            		break;
            	}

            	// otherwise jump into next section
            	position -= size;
            }

            return item;
		}

		@Override
		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;

			for (Adapter adapter : sections) {
				total += adapter.getCount() + 1;	// plus 1 because of header
			}

			return total;
		}

		/**
		 * The count reserves 2 for the two header types, plus each section's own types and one
		 * extra for its first-row offset. Example: two sections with one type each give 2+2+2=6,
		 * so every type that getItemViewType returns stays below the count.
		 */
		@Override
		public int getViewTypeCount() {
			// assume 2 for header

			int total = 2;
			for (Adapter adapter : sections) {
        		total += adapter.getViewTypeCount() + 1;	// plus 1 because of header
        	}
            return total;
        }

		/**
		 * Example with a first section that has one view type: its row 1 gets 2+0=2 and its later
		 * rows get 3. The next section then starts at 2+1+1=4. A position past the end returns -1.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = 2;
			int headerIndex = 0;
			int viewType=-1;

			for (Adapter adapter : sections) {
            	int size = adapter.getCount() + 1;

            	if (position == 0) {

            		viewType= (headers.getItem(headerIndex) == null) ? TYPE_SECTION_HEADER_EMPTY : TYPE_SECTION_HEADER;

            		break;
            	}
            	if (position < size) {

            		int typeInAdapter = adapter.getItemViewType(position - 1);
            		// The first row of a section is offset one less than later rows. For a
            		// single-type section, this keeps the restyled first row from being recycled
            		// as an ordinary row. A row the section does not recycle is not recycled here.
            		viewType= (typeInAdapter == IGNORE_ITEM_VIEW_TYPE) ? IGNORE_ITEM_VIEW_TYPE
            				: (position == 1) ? type + typeInAdapter : type + 1 + typeInAdapter;

            		break;
            	}

            	// otherwise jump into next section
            	position -= size;
            	type += ((adapter == null) ? 1 : adapter.getViewTypeCount() + 1);

            	headerIndex++;
            }
            return viewType;
		}

        /**
         * This is false because header rows are never enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
        	return false;
        }

        /**
         * Headers and positions past the end are disabled. A ListAdapter section decides for its
         * own rows, and any other section's rows are enabled.
         */
        @Override
        public boolean isEnabled(int position) {
        	boolean enabled=false;
            for (Adapter adapter : sections) {
            	int size = (adapter == null ? 0 : adapter.getCount()) + 1;
            	if (position == 0) {
            		// position=0 means header, so header is not enabled.
            		break;
            	}
            	if (position < size) {
            		if (adapter instanceof ListAdapter) {
                 		ListAdapter ladapter=(ListAdapter)adapter;

                 		enabled=ladapter.isEnabled(position-1);
                 	} else {
            			// all other sections are enabled by default.
                 		enabled=true;

            		}
            		break;
            	}

            	// otherwise jump into next section
            	position -= size;
            }

        	return enabled;

        }


        @Override
        public boolean isEmpty() {
			return getCount()==0;
        }

        // gives the first row below a titled section header the matching "first row" background
        private static void hackTheRowBelowSection(View result, Adapter adapter, int position, View convertView, String section) {
        	if (adapter != null && position == 1 && section != null) {
				if (adapter instanceof StandardStyleListAdapter) {
					StandardStyleListAdapter styleAdapter = (StandardStyleListAdapter) adapter;
					if (styleAdapter.isStandardStyleListAdapter()) {
						result.setBackgroundResource(
								styleAdapter.isStaticStyle() ?
										R.drawable.standardlist_item_static_background_first :
										R.drawable.standardlist_item_background_first);
					}
				} else if (adapter instanceof EmptyListViewAdapter) {
					result.setBackgroundResource(R.drawable.standardlist_item_static_background_first);
				} else if (adapter instanceof CommonListAdapter) {
					CommonListAdapter.CommonListItemData clid = ((CommonListAdapter)adapter).getListItemData(0);
					if (clid != null) {
						if (clid.BackgroundResourceId == R.drawable.standardlist_item_background) {
							result.setBackgroundResource(R.drawable.standardlist_item_background_first);
						} else if (clid.BackgroundResourceId == R.drawable.standardlist_item_static_background_first) {
							result.setBackgroundResource(R.drawable.standardlist_item_static_background_first);
						}
					}
				}
			}
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int sectionnum = 0;

			for (Adapter adapter : sections) {
				int size = (adapter == null ? 0 : adapter.getCount()) + 1;
            	if (position == 0) {
            		String title = headers.getItem(sectionnum);
            		// An untitled header is a zero-size view rather than a view from headers: a
            		// recycled one, or a new one, as a view can stand at only one position.
            		if (title == null) {
            			if (convertView == null) {
							convertView = new View(activity);
							convertView.setLayoutParams(new AbsListView.LayoutParams(0, 0));
						}
						return convertView;
					}
            		return headers.getView(sectionnum, convertView, parent);
            	}

            	if (position < size) {
            		// The row is fetched with the section-relative position, then restyled using
            		// the section's own title.
            		View result = adapter.getView(position - 1, convertView, parent);
					hackTheRowBelowSection(result, adapter, position, convertView, headers.getItem(sectionnum));
					return result;
            	}

            	// otherwise jump into next section
            	position -= size;
            	sectionnum++;
            }
            // A position past the last section yields null.
            return null;
        }

		@Override
		public long getItemId(int position) {
	        // The ID is the flat position, which moves when sections change, so hasStableIds
	        // reports false.
	        return position;
	    }

		@Override
		public boolean hasStableIds() {
			return false;
		}

	    @Override
	    public void notifyRowSelected(int position, View view) {
	    	for (Adapter adapter : sections) {
            	int size = (adapter == null ? 0 : adapter.getCount()) + 1;
            	if (position == 0) {
            		// position=0 means header, header has no action.
            		break;
            	}
            	if (position < size) {
            		if (adapter instanceof NotifiableAdapter) {
	               		NotifiableAdapter na=(NotifiableAdapter)adapter;
               			na.notifyRowSelected(position-1, view);
            		}
            		break;
            	}

            	// otherwise jump into next section
            	position -= size;
            }
	    }

	    @Override
	    public void release() {
	    	for (Adapter section : sections)
	    		section.unregisterDataSetObserver(mDataSetObserver);
	    	activity=null;
	    	mDataSetObserver=null;
			headers = null;
			sections = null;
	    }

	}
