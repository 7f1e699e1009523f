/*
 * Shows items other players are selling in a grid and lets the user buy one. Both onResume and
 * pull-to-refresh call refresh, which posts the player's location to the server, decrypts the
 * reply with the stored key and passes the JSON array to addItemToDataSource. That method builds
 * Item objects from the app's item catalog, sorts them by type number and has
 * addHeaderToDataSource regroup them with header and blank filler cells. mDataSource is the list
 * the ItemAdapter holds, so it is cleared and refilled in place and the adapter is then notified.
 * Tapping a real item checks the stored money, asks for confirmation and calls requestStockBuy;
 * replies that reload the list call refresh again.
 */
package net.teltevia.revenge.sell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.player.Item;
import net.teltevia.revenge.player.ItemAdapter;
import net.teltevia.revenge.utils.DataPack;
import net.teltevia.revenge.utils.GridSpacingItemDecoration;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionFragment
  extends Fragment
  implements SwipeRefreshLayout.OnRefreshListener
{
  private static final String TAG = "AuctionFragment";
  
  /**
   * Orders items by ascending type number, so that items of the same type sit next to each other
   * before addHeaderToDataSource splits them into groups.
   */
  @SuppressWarnings("rawtypes")
  private static final Comparator<Parcelable> comparatorItem = new Comparator<Parcelable>()
  {
      public int compare(Parcelable store1, Parcelable store2)
      {
        return ((Item)store1).getTypeNum() - ((Item)store2).getTypeNum();
      }
  };
  
  /**
   * This list object is handed to the ItemAdapter in onCreateView. Later methods clear and refill
   * it but never replace it, so the adapter keeps seeing the current contents. Besides sale items,
   * it also holds header and filler cells.
   */
  private ArrayList<Item> mDataSource;
  
  private SwipeRefreshLayout mSwipeLayout;
  
  private RecyclerView mListView;
  
  /**
   * Set to 2, or 4 on a tablet. addHeaderToDataSource uses it to size header rows and trailing
   * padding, so it has to match the GridLayoutManager span count or the rows will not line up.
   */
  private int mColumns;
  
  private View mRootView;
  
  public static AuctionFragment newInstance()
  {
    return new AuctionFragment();
  }
  
  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // The saved list includes header and filler cells. onCreateView restores it as is, so the grid
    // can be shown again before the next refresh finishes.
    outState.putParcelableArrayList("mDataSource", mDataSource);
    super.onSaveInstanceState(outState);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mRootView = inflater.inflate(R.layout.fragment_auction, container, false);
    // When the fragment is not attached, the adapter, listeners and data list are not set up, and
    // only the inflated view is returned.
    if (isAdded())
    {
      final Revenge _gEngine = (Revenge) getActivity().getApplicationContext();
      
      if (savedInstanceState != null)
      {
        mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
      }
      else
      {
        mDataSource = new ArrayList<Item>();
      }
      
      mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
      mSwipeLayout.setColorSchemeResources(R.color.red, R.color.dark_red, R.color.red, R.color.dark_red);
      mSwipeLayout.setOnRefreshListener(this);
      
      mListView = (RecyclerView) mRootView.findViewById(R.id.listItem);
      mColumns = 2;
      if (_gEngine.isTablet())
        mColumns = 4;
      
      GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), mColumns);
      mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
      mLayoutManager.scrollToPosition(0);
      mListView.setLayoutManager(mLayoutManager);
      
      mListView.setHasFixedSize(true);
      ItemAdapter adapter = new ItemAdapter(mDataSource);
      mListView.setAdapter(adapter);
      
      mListView.addItemDecoration(new GridSpacingItemDecoration(1, 0, true));
      
      mListView.setItemAnimator(new DefaultItemAnimator());
      
      adapter.setOnAdapterClickListener(new ItemAdapter.OnAdapterClickListener()
      {
          public void onItemClick(View view, int position)
          {
              final Item item = mDataSource.get(position);
              if (item.getType().isEmpty()) // skip header and filler cells
                return;
              
              // The purchase is blocked when the balance is zero or less, or lower than the price.
              // For example, money 50 and price 80 gives -30, which shows the toast. Money 80 and
              // price 80 gives 0, which is allowed through to the dialog.
              Float pMoney = (Float) _gEngine.getPreference("float", "money", 0.f);
              float fPrice = item.getPrice();
              if (pMoney <= 0.f
                  || pMoney - fPrice < 0.f)
              {
                Toast.makeText(getActivity(), 
                        getString(R.string.alert_not_money), 
                        Toast.LENGTH_SHORT).show();
                return;
              }
              
              // The dialog shows the current balance and the item price. Only onOk sends the buy
              // request.
              DialogUtils.alertYesNo((AppCompatActivity) getActivity(),
                      item.getNameTx(),
                      getString(R.string.message_shop, MathUtils.formatUSACurrency(pMoney), MathUtils.formatUSACurrency(item.getPrice())),
                      new DialogUtils.OnAlertDialogListener()
                      {
                          public void onOk(String key)
                          {
                              requestStockBuy(item.getId(), item.getUserId());
                          }
                          
                          public void onCancel(String key)
                          {
                          }
                      }).show();
          }
          
          public void onItemLongClick(View view, int position)
          {
          }
      });
    } // end isAdded
    
    return mRootView;
  }
  
  /**
   * Posts the stock id and the seller's user id to /stock_buy/<userID> on the stored server host.
   * The DataPack is encoded with the stored key. The reply is a plain status word: OK, NOT_ITEM
   * and any unknown reply reload the list through refresh. NOT_MONEY and NOT_STOCK only hide the
   * indicator and show a message.
   */
  private void requestStockBuy(Integer pStokID, Integer pStokUserID)
  {
    if (getActivity() == null || !isAdded())
      return;
    
    // Paths that call refresh do not hide the indicator here. In those cases refresh hides it when
    // its own request ends.
    setActIndVisibility(true);
    final SimpleHttpTask httpTask = new SimpleHttpTask();
    final Revenge _gEngine = (Revenge) getActivity().getApplicationContext();
    Integer userID = (Integer) _gEngine.getPreference("int", "user_id", 0);
    final String key = _gEngine.getPreference("string", "key", "").toString();
    
    final StringBuilder url = new StringBuilder("https://");
    url.append(_gEngine.getPreference("string", "server", ""))
      .append("/stock_buy/").append(userID);
    
    final DataPack pack = new DataPack();
    pack.put("StockID", pStokID.toString());
    pack.put("StockUserID", pStokUserID.toString());
    
    final SimpleHttpRequest request = new SimpleHttpRequest("post", url.toString());
    request.setParam("Data", pack.getData(key));
    
    httpTask.setOnResponseListener(new ITaskListener.OnResponseListener()
    {
        public void onResponse(String response)
        {
          // The reply can arrive after the fragment has been detached. getActivity and getString
          // are then not usable, so the callback stops here.
          if (!isAdded())
            return;
          
          if (response != null && response.equals("OK"))
          {
            refresh(true);
            
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
          }
          else
          {
            if (response != null && response.equals("NOT_MONEY"))
            {
              setActIndVisibility(false);
              Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
            }
            else if (response != null && response.equals("NOT_STOCK"))
            {
              setActIndVisibility(false);
              Toast.makeText(getActivity(), getString(R.string.alert_inv_full_error), Toast.LENGTH_SHORT).show();
            }
            else if (response != null && response.equals("NOT_ITEM"))
            {
              /**
               * Reload Data
               */
              refresh(true);
              
              Toast.makeText(getActivity(), getString(R.string.alert_not_item), Toast.LENGTH_SHORT).show();
            }
            else
            {
              /**
               * Reload Data
               */
              refresh(true);
              
              Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
          }
        }
        
        public void onFail()
        {
          if (!isAdded())
            return;
          
          setActIndVisibility(false);
          Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
        }
    });
    
    httpTask.execute(request);
  }
  
  /**
   * Appends one Item per JSON object to mDataSource. An object whose Name is not a key in the
   * app's item catalog is skipped. Kind and type are passed as empty strings and filled by
   * completeItem from the catalog entry. A missing key or a non-numeric Price throws JSONException
   * or NumberFormatException, and refresh's catch clears any items added before the failure.
   */
  private void addItemToDataSource(JSONArray jsonArray)
    throws JSONException
  {
    String _name, _kind, _type;
    Integer _ID, _Quality, _Strg, _Dext, _Mind, _Cons, _UserID;
    Float _Price;
    JSONObject jsonObject = null;
    
    HashMap<String, Parcelable> data = ((Revenge) getActivity().getApplicationContext()).getItemData();
    for (int i = 0; i < jsonArray.length(); i++)
    {
      jsonObject = jsonArray.getJSONObject(i);
      // Get values
      _ID = jsonObject.getInt("ID");
      _name = jsonObject.getString("Name");
      _Quality = jsonObject.getInt("Quality");
      _Strg = jsonObject.getInt("Str");
      _Dext = jsonObject.getInt("Dex");
      _Mind = jsonObject.getInt("Mnd");
      _Cons = jsonObject.getInt("Con");
      _UserID = jsonObject.getInt("UserID");
      // Price is read as a string and then parsed, so a value of "12.50" becomes 12.5f.
      _Price = Float.valueOf(jsonObject.getString("Price"));
      
      Item pItem = (Item) data.get(_name);
      if (pItem == null)
        continue;
      
      _kind = "";
      _type = "";
      
      Item item = new Item(_ID, _name, _kind, _type, 
              _Quality, 0, _Strg, _Mind, _Dext, _Cons, 
              _UserID, _Price, Item.SALE);
      item.completeItem(pItem);
      mDataSource.add(item);
    } // end for
    
    // Sorting and grouping only run when at least one item matched the catalog. An empty result
    // leaves the list empty, with no headers.
    if (mDataSource.size() > 0)
    {
      // Sort
      Collections.sort(mDataSource, comparatorItem);
      // Add Header
      addHeaderToDataSource();
    }
  }
  
  /**
   * Splits mDataSource into five groups by type number 0 to 4 and rebuilds the list in that fixed
   * order. Items with any other type number are not copied back. Each group starts with a header
   * cell followed by mColumns - 1 blank cells, so the header fills a whole grid row. The first
   * four groups are also padded at the end to a full row.
   */
  private void addHeaderToDataSource()
  {
    ArrayList<Item> melee = new ArrayList<Item>();
    ArrayList<Item> range = new ArrayList<Item>();
    ArrayList<Item> bloom = new ArrayList<Item>();
    ArrayList<Item> forge = new ArrayList<Item>();
    ArrayList<Item> incan = new ArrayList<Item>();
    
    for (int i = 0, len = mDataSource.size(); i < len; i++)
    {
      Item item = mDataSource.get(i);
      if (item.getTypeNum() == 0)
      {
        melee.add(item);
      }
      else if (item.getTypeNum() == 1)
      {
        range.add(item);
      }
      else if (item.getTypeNum() == 2)
      {
        bloom.add(item);
      }
      else if (item.getTypeNum() == 3)
      {
        forge.add(item);
      }
      else if (item.getTypeNum() == 4)
      {
        incan.add(item);
      }
    } // end for
    
    // With 2 columns and 3 items, one blank goes in front, then the header at index 0, and 3 % 2 =
    // 1 adds one trailing blank, giving 6 cells in 3 rows. With 4 columns and 5 items, the count
    // is 1 + 3 + 5 + 3 = 12 cells.
    if (melee.size() > 0)
    {
      int len = melee.size();
      // Blanks are inserted at index 0 before the header, so the final order is header, blanks,
      // items.
      for (int i = 0; i < mColumns - 1; i++)
        melee.add(0, new Item(""));
      
      Item item = new Item("");
      item.setName(getString(R.string.header_t) + " (" + len + ")");
      melee.add(0, item);
      
      if (len % mColumns != 0)
      {
        for (int i = 0; i < (mColumns - len % mColumns); i++)
          melee.add(new Item(""));
      }
    }
    if (range.size() > 0)
    {
      int len = range.size();
      for (int i = 0; i < mColumns - 1; i++)
        range.add(0, new Item(""));
      
      Item item = new Item("");
      item.setName(getString(R.string.header_h) + " (" + len + ")");
      range.add(0, item);
      
      if (len % mColumns != 0)
      {
        for (int i = 0; i < (mColumns - len % mColumns); i++)
          range.add(new Item(""));
      }
    }
    if (bloom.size() > 0)
    {
      int len = bloom.size();
      for (int i = 0; i < mColumns - 1; i++)
        bloom.add(0, new Item(""));
      
      Item item = new Item("");
      item.setName(getString(R.string.header_b) + " (" + len + ")");
      bloom.add(0, item);
      
      if (len % mColumns != 0)
      {
        for (int i = 0; i < (mColumns - len % mColumns); i++)
          bloom.add(new Item(""));
      }
    }
    if (forge.size() > 0)
    {
      int len = forge.size();
      for (int i = 0; i < mColumns - 1; i++)
        forge.add(0, new Item(""));
      
      Item item = new Item("");
      item.setName(getString(R.string.header_f) + " (" + len + ")");
      forge.add(0, item);
      
      if (len % mColumns != 0)
      {
        for (int i = 0; i < (mColumns - len % mColumns); i++)
          forge.add(new Item(""));
      }
    }
    // Unlike the other groups, no trailing filler is added here, so this group's last row may be
    // partial.
    if (incan.size() > 0)
    {
      int len = incan.size();
      for (int i = 0; i < mColumns - 1; i++)
        incan.add(0, new Item(""));
      
      Item item = new Item("");
      item.setName(getString(R.string.header_i) + " (" + len + ")");
      incan.add(0, item);
    }
    
    // The group order is fixed here, whatever order the sort produced. The result is copied back
    // into the same list object so the adapter's reference stays valid.
    ArrayList<Item> items = new ArrayList<Item>();
    items.addAll(melee);
    items.addAll(range);
    items.addAll(bloom);
    items.addAll(forge);
    items.addAll(incan);
    
    mDataSource.clear();
    mDataSource.addAll(items);
  }
  
  /**
   * The indVisibility flag is passed on to the parent's two-argument indicator setter: onResume
   * passes true and a swipe passes false. City and country must be non-empty, but the admin area
   * may be empty. The location is posted to /stock_sale/<userID>, and the reply is decrypted with
   * the same stored key.
   */
  synchronized private void refresh(final boolean indVisibility)
  {
    if (getActivity() == null || !isAdded())
      return;
    
    final Revenge _gEngine = (Revenge) getActivity().getApplicationContext();
    final Integer userID = (Integer) _gEngine.getPreference("int", "user_id", 0);
    final String key = _gEngine.getPreference("string", "key", "").toString();
    
    String city = _gEngine.getCity();
    String adminArea = _gEngine.getAdminArea();
    String country = _gEngine.getCountry();
    if (city.isEmpty() || country.isEmpty()) // LOCATION VALID?
    {
      setActIndVisibility(false);
      // The swipe spinner is stopped here as well, because this early return can follow a
      // pull-to-refresh.
      mSwipeLayout.setRefreshing(false);
      Toast.makeText(getActivity(), getString(R.string.alert_loc_cou_error), Toast.LENGTH_SHORT).show();
      return;
    }
    
    // The indicator stays visible until onResponse or onFail hides it.
    setActIndVisibility(true, indVisibility);
    final SimpleHttpTask httpTask = new SimpleHttpTask();
    
    final StringBuilder url = new StringBuilder("https://");
    url.append(_gEngine.getPreference("string", "server", ""))
      .append("/stock_sale/").append(userID);
    
    final DataPack pack = new DataPack();
    pack.put("Location", city);
    pack.put("AdminArea", adminArea);
    pack.put("Country", country);
    
    final SimpleHttpRequest request = new SimpleHttpRequest("post", url.toString());
    request.setParam("Data", pack.getData(key));
    
    httpTask.setOnResponseListener(new ITaskListener.OnResponseListener()
    {
        public void onResponse(String response)
        {
          if (!isAdded())
            return;
          
          // The list is cleared before parsing. On null, "KO" or a decrypt or parse failure, the
          // grid is left empty and an error message is shown.
          mDataSource.clear();
          if (response != null && !response.equals("KO"))
          {
            try
            {
              String decryptText = EncryptionUtils.decrypt(key, response);
              JSONArray jsonArray = new JSONArray(decryptText);
              
              addItemToDataSource(jsonArray);
            }
            catch (Exception e)
            {
              e.printStackTrace();
              mDataSource.clear();
              Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
          }
          else
          {
            Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
          }
          
          // The adapter is notified on every path through onResponse, including errors. This way
          // the cleared list is drawn and no stale cells stay on screen.
          mListView.getAdapter().notifyDataSetChanged();
          
          setActIndVisibility(false);
          mSwipeLayout.setRefreshing(false);
        }
        
        public void onFail()
        {
          if (!isAdded())
            return;
          
          setActIndVisibility(false);
          mSwipeLayout.setRefreshing(false);
          Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
        }
    });
    
    httpTask.execute(request);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    // The Handler is created in onResume and so posts to the main thread. The list reloads with
    // the indicator every time the fragment resumes, after a 500 ms delay.
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
        public void run()
        {
          if (getActivity() == null || !isAdded())
            return;
          
          refresh(true);
        }
    }, 500); // 1s = 1000
  }
  
  @Override
  public void onRefresh()
  {
    // The refresh is posted to run after the current callback returns. It passes false, so the
    // parent gets indVisibility false while the swipe spinner is showing.
    final Handler handler = new Handler();
    handler.post(new Runnable()
    {
        public void run()
        {
          if (getActivity() == null || !isAdded())
            return;
          
          refresh(false);
        }
    });
  }
  
  public void didAppear()
  {
  }
  
  /**
   * If the parent is not a SellFragment, the cast throws ClassCastException, which is swallowed.
   * In that case the indicator call has no effect.
   */
  private void setActIndVisibility(boolean visibility)
  {
    if (getActivity() != null && isAdded())
    {
      try
      {
        SellFragment parentFragment = (SellFragment) getParentFragment();
        if (parentFragment != null)
          parentFragment.setActIndVisibility(visibility);
      }
      catch (Exception e)  { }
    }
  }
  
  /**
   * This is the two-argument version used by refresh. It forwards both flags to the parent and has
   * the same guard and swallowed exceptions as the one-argument version.
   */
  private void setActIndVisibility(boolean visibility, boolean indVisibility)
  {
    if (getActivity() != null && isAdded())
    {
      try
      {
        SellFragment parentFragment = (SellFragment) getParentFragment();
        if (parentFragment != null)
          parentFragment.setActIndVisibility(visibility, indVisibility);
      }
      catch (Exception e)  { }
    }
  }
  
  /**
   * The help overlay is only shown when the fragment is attached and isRead is true. The cast
   * requires the inflated layout root to be a FrameLayout, otherwise it throws ClassCastException.
   */
  public void poolOk(boolean isRead)
  {
    if (getActivity() != null && isAdded() && isRead)
    {
      HelpManager.helpAuction(this, (FrameLayout) mRootView);
    }
  }
  
  public void poolFail()
  {
  }
  
} /* end of class AuctionFragment */
