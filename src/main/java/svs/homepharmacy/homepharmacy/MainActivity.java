/*
 * Lists the pharmacy items stored in the database and routes the user to edit, add, search, delete
 * or settings. Every list view reads one static cursor. onStart fills it when it is null, and
 * onResume replaces it with all rows sorted by name or date, according to the item_order
 * preference. showResults swaps in a filtered query, and the delete handler re-queries after
 * removing a row; each new cursor is pushed into scAdapter. onResume also starts or stops
 * ServiceExperationDate according to the turn_notif preference. A clicked row's _id is passed to
 * EditItem as a string extra under tvId_name, and the add action passes "0".
 */
package svs.homepharmacy.homepharmacy;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

public class MainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String LOG_TAG = "myLogs";
	public static final String  DB_NAME = "db1";
	public static final int  DB_VERSION = 4;
	public static final String  TABLE_ITEM = "item";
	public static final String  ITEM_NAME = "name";
	public static final String  ITEM_ID = "_id";
	public static final String  ITEM_FORM_USE = "form_use";
	public static final String  tvId_name =  "tvId";
	/**
	 * Shared by the click listener, the loader callbacks and every requery. Each changeCursor or
	 * swapCursor passes this field, so the row read on a click is the row the list shows.
	 */
	public static Cursor cursor;
	/**
	 * Sort column handed to getAllData. It is static so the static nested MyCursorLoader can read
	 * it, and onResume overwrites it from preferences before its reload.
	 */
	public static String order_by = ExternalDbOpenHelper.ITEM_DATE_END;
	private SQLiteDatabase database;
	ExternalDbOpenHelper dbOpenHelper;
	/**
	 * showResults sets this to false so that the next onResume skips the full reload; onResume
	 * then sets it back to true.
	 */
	Boolean reloadOnResume=true; 
	String[] from;
	int[] to;
	/**
	 * Item id added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CM_DELETE_ID = 1;
	final int REQUEST_CODE_FIND = 1;
	long tt;
	ItemCursorAdapter scAdapter;
	ListView lvData;
	SharedPreferences sp;

	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayHomeAsUpEnabled(true);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        dbOpenHelper = new ExternalDbOpenHelper(this, DB_NAME);
   	    database = dbOpenHelper.openDataBase();
 
        // On first launch the static cursor is still null here; onStart and onResume supply the
        // first real one.
        scAdapter = new ItemCursorAdapter(this, cursor, 0);
        lvData = findViewById(R.id.lvData) ;	
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter wraps the same static cursor, so the list position is also the
				// cursor row whose _id belongs to the clicked item.
				MainActivity.cursor.moveToPosition(position);
				long tvId = MainActivity.cursor.getLong(MainActivity.cursor.getColumnIndex(ITEM_ID));
				Intent intent = new Intent(view.getContext(), EditItem.class);
				intent.putExtra(tvId_name, String.valueOf(tvId));
				startActivity(intent);
			}	        	
        });         

	    lvData.setAdapter(scAdapter);	 
	    // A long press on a row opens the menu built in onCreateContextMenu.
	    registerForContextMenu(lvData);

	    // создаем лоадер для чтения данных
	    getSupportLoaderManager().initLoader(0, null, this);
	
	    // обработка намерения, если это поиск 
	    handleIntent(getIntent());    
        
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) {
      // A search sent to an instance that is already running arrives here instead of through
      // onCreate, so both paths end in showResults.
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        showResults(query);
      }
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          String query = intent.getStringExtra(SearchManager.QUERY);
          showResults(query);
        } 
      }

      private void showResults(String query) {
    	// Replaces the shared cursor with filtered rows. reloadOnResume false tells the next
    	// onResume to keep them instead of re-querying the full list.
    	MainActivity.cursor = ExternalDbOpenHelper.getItemLike(query);
    	reloadOnResume = false;
        scAdapter.changeCursor(cursor);
      }
    
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
      	getMenuInflater().inflate(R.menu.main, menu);
          SearchManager searchManager =
                  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
              // Binds the action-bar SearchView to this activity's searchable configuration, so a
              // submitted query comes back as an ACTION_SEARCH intent.
              SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
              searchView.setSearchableInfo(
                      searchManager.getSearchableInfo(getComponentName()));
              return super.onCreateOptionsMenu(menu);
      }

    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchRequested();
                return true;
            case R.id.action_settings:
                Intent intent = new Intent();
                intent.setClass(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.add_record:
            	Intent intent2 = new Intent(this, EditItem.class);
			    // Id "0" marks a new record for EditItem.
			    intent2.putExtra(tvId_name, "0");
			    startActivity (intent2);
			    
            default:
                return super.onOptionsItemSelected(item);
            } 
	}
    

    @Override
	protected void onStart() {
		super.onStart();
		// делаем выборку всех элементов из таблицы
		if (cursor == null) {
			MainActivity.cursor =  dbOpenHelper.getAllData(order_by);
		}
	}

    
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
          super.onCreateContextMenu(menu, v, menuInfo);
          menu.add(0, CM_DELETE_ID, 0, R.string.delete_record);
      } 
    
    @Override
	protected void onResume() {
    	// Both preferences default to false when unset, which means no notifications and ordering
    	// by name.
    	Boolean turn_notif = sp.getBoolean("turn_notif", false);
    	Boolean item_order = sp.getBoolean("item_order", false);
		// Если используем уведомления
		if (turn_notif) {
			startService(new Intent(this, ServiceExperationDate.class));
		} else {
			stopService(new Intent(this, ServiceExperationDate.class));
		}

		// Порядок сортировки списка
		if (!reloadOnResume) {
			// showResults has just put search results in the list: keep them this once.
			reloadOnResume = true;
		} else if (item_order) {
			order_by=ExternalDbOpenHelper.ITEM_DATE;
			MainActivity.cursor =  dbOpenHelper.getAllData(order_by);
			scAdapter.changeCursor(cursor);
		} else {
			order_by=ITEM_NAME;
			MainActivity.cursor =  dbOpenHelper.getAllData(order_by);
			scAdapter.changeCursor(cursor);
		}
		super.onResume();
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CM_DELETE_ID) {    	
          // acmi.id is the adapter id of the long-pressed row, and it is passed to delRec as the
          // key of the record to remove.
          AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
          // Удаляем запись из базы
          dbOpenHelper.delRec(TABLE_ITEM, acmi.id);
          // Извлекаем записи заново и кладём в ListView 
          MainActivity.cursor =  dbOpenHelper.getAllData(order_by);
		  scAdapter.changeCursor(cursor);
          return true;
        }
        return super.onContextItemSelected(item);
      } 
      
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // закрываем подключение к БД
        database.close();
      }


	/**
	 * Loader whose background query reads the static order_by at load time, so it follows whatever
	 * ordering was last set.
	 */
	static class MyCursorLoader extends CursorLoader {
	    ExternalDbOpenHelper dbOpenHelper;
	    public MyCursorLoader(Context context, ExternalDbOpenHelper dbOpenHelper) {
	      super(context);
	      this.dbOpenHelper = dbOpenHelper;
	    }
	    public Cursor loadInBackground() {
	      return dbOpenHelper.getAllData(order_by);
	    }
	  }
    
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		return new MyCursorLoader(this, dbOpenHelper);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		scAdapter.swapCursor(cursor);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}      
	
}
