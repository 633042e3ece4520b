/*
 * Builds one catalog item page and its options menu, whose item-specific entries (favorites,
 * share, claim, show on map) appear once the INFO_FULL adapter is cached. newInstance picks the
 * concrete class, then onCreateOptionsMenu inflates the menu and hides every item-specific entry.
 * tuneMenu then runs after each onDataLoaded, and every tune step reads the menu and adapter
 * factory from the shared Holder returned by _h(). Favorite changes go through a lazily created
 * FavoritesProcessor that toasts and refreshes the adapter. Sharing uses a lazily created
 * ShareInfoHelper that builds its texts on the first social selection.
 */
package com.cynovel.indoorroute.app.catalog;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.ClassProvider;
import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.catalog.adapters.AdapterFactory;
import com.cynovel.indoorroute.app.catalog.adapters.CatalogInfoAdapter;
import com.cynovel.indoorroute.app.messages.FragmentMessages;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.social.IRSocialManager;
import com.cynovel.indoorroute.social.ShareInfoHelper;
import com.cynovel.indoorroute.utils.FavoritesProcessor;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Preconditions;

import java.io.Serializable;
import java.util.HashSet;

public class FragmentCatalogPage extends FragmentCatalogPageBase {

  /**
   * A Class stored under CATALOG_PAGE_CLASS overrides ClassProvider's default, and a null class
   * yields a plain FragmentCatalogPage. The chosen class needs a public no-arg constructor and
   * must extend FragmentCatalogPage, or the cast at the newInstance call throws
   * ClassCastException, which is not caught. If reflective creation fails, the exception is
   * printed and page stays null when it reaches checkNotNull.
   */
  static FragmentCatalogPageBase newInstance(int position, PathItem pItemDummyPar, Bundle argumentsAddition) {
    Bundle arguments = _initArguments(position, pItemDummyPar, argumentsAddition);

    Class clazz = ClassProvider.getInstance().CLASS_FRAGMENT_CATALOG_PAGE;
    Serializable clazzParam = arguments.getSerializable(ARG.CATALOG_PAGE_CLASS.toString());
    // class parameter must be replaced or nulled to emulate inherited fragment creation
    if (clazzParam instanceof Class) {
      try {
        clazz = (Class) clazzParam;
      } catch (ClassCastException e) {
        e.printStackTrace();
      }
    }
    FragmentCatalogPage page = null;
    if (clazz == null) {
      page = new FragmentCatalogPage();
    } else {
      try {
        page = (FragmentCatalogPage) (clazz.newInstance());
      } catch (java.lang.InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    Preconditions.checkNotNull(page);
    page.setArguments(arguments);
    return page;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    Bundle arguments = getArguments();
    // The menu is enabled unless arguments exist and set DISABLE_OPTION_MENU to true, so a missing
    // bundle or key both show it.
    boolean bHasOptionMenu = (arguments == null) || !arguments.getBoolean(ARG.DISABLE_OPTION_MENU.toString(), false);
    setHasOptionsMenu(bHasOptionMenu);
    return root;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu is kept in the Holder so the tune methods can reach it later; until this runs it is
    // null and findItem hands back a stub item.
    Holder dataHolder = _h();
    dataHolder.menu = menu;
    inflater.inflate(R.menu.fragment_catalog_page, menu);
    // The share submenu is filled inside menu_share_social, so that item must come from the first
    // inflate.
    inflater.inflate(R.menu.share, findItem(R.id.menu_share_social).getSubMenu());
    FragmentBase.colorizeMenu(menu);

    // Every item-specific entry starts hidden and only tuneMenu shows the ones whose data is
    // ready.
    findItem(R.id.menu_claim).setVisible(false);
    findItem(R.id.menu_show_on_map).setVisible(false);
    findItem(R.id.menu_favorites_add).setVisible(false);
    findItem(R.id.menu_favorites_remove).setVisible(false);
    findItem(R.id.menu_share_social).setVisible(false);
    findItem(R.id.ab_menu_favorites).setVisible(false);

    // The refresh handler is created once per Holder and reused when the menu is recreated; its
    // runnable calls refresh().
    if (dataHolder.refreshMenuHandler == null) {
      dataHolder.refreshMenuHandler = new RefreshMenuHandler(getActivity(), new Runnable() {
        @Override
        public void run() {
          FragmentCatalogPage.this.refresh();
        }
      });
    }
    dataHolder.refreshMenuHandler.onCreateOptionsMenu(menu, inflater);
    // A null type never enables the cached version, so this call only sets visibility and
    // listeners.
    tuneMenu(null);
  }

  @Override
  public void onDataLoaded(AdapterFactory.TYPE adapterType, Adapter adapter) {
    super.onDataLoaded(adapterType, adapter);
    // Re-tuning after every load lets the entries appear as soon as the INFO_FULL adapter is
    // cached.
    tuneMenu(adapterType);
  }

  @Override
  public void onAdapterCreated(String adapterId, Adapter adapter) {

  }

  protected void tuneMenu(AdapterFactory.TYPE adapterId) {
    Holder dataHolder = _h();
    // The cached INFO_FULL adapter is read whatever type just loaded; a null factory or an adapter
    // of another class gives null, and the tune steps then skip or hide their items.
    Adapter adapter = dataHolder.adapterFactory == null ? null : dataHolder.adapterFactory.getCachedAdapter(AdapterFactory.TYPE.INFO_FULL.toString());
    CatalogInfoAdapter goodsInfoAdapter = adapter instanceof CatalogInfoAdapter ? (CatalogInfoAdapter) adapter : null;
    // The cached version is enabled only when this call comes from the INFO_FULL load itself.
    if (goodsInfoAdapter != null && adapterId == AdapterFactory.TYPE.INFO_FULL) {
      goodsInfoAdapter.enableCachedVersion(true);
    }
    tuneFavorites(goodsInfoAdapter);
    tuneSocial(goodsInfoAdapter);
    tuneClaim(goodsInfoAdapter);
    tuneMaps(goodsInfoAdapter);
  }

  protected void tuneFavorites(final CatalogInfoAdapter goodsInfoAdapter) {
    Holder dataHolder = _h();
    // no favorites for wishlist
    MenuItem item1 = findItem(R.id.ab_menu_favorites);
    item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Listener listener2 = FragmentCatalogPage.this._l();
        if (listener2 == null) return false;
        listener2.onFavoritesClicked();
        return true;
      }
    });
    item1.setVisible(!dataHolder.pathItemHolder.bFavorites);

    // The add and remove entries need the item's favorite state, so they keep their earlier
    // visibility until both the menu and the adapter exist.
    if (dataHolder.menu == null || goodsInfoAdapter == null) return;

    CatalogInfoAdapter.FAV_STATE fav_state = goodsInfoAdapter.isFavorite();
    MenuItem mItemAdd = findItem(R.id.menu_favorites_add);
    MenuItem mItemRem = findItem(R.id.menu_favorites_remove);
    // A state that is neither FAV_NO nor FAV_YES hides both entries.
    if (mItemAdd != null) mItemAdd.setVisible(fav_state == CatalogInfoAdapter.FAV_STATE.FAV_NO);
    if (mItemRem != null) mItemRem.setVisible(fav_state == CatalogInfoAdapter.FAV_STATE.FAV_YES);

    if (mItemAdd != null) {
      mItemAdd.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          FragmentCatalogPage.this._callSetFavorite(true, goodsInfoAdapter);
          return true;
        }
      });
    }
    if (mItemRem != null) {
      mItemRem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          FragmentCatalogPage.this._callSetFavorite(false, goodsInfoAdapter);
          return true;
        }
      });
    }
  }

  private void tuneSocial(final CatalogInfoAdapter adapter) {
    Holder dataHolder = _h();
    // Share is shown only with both menu and adapter; the helper is created once and attached to
    // the current menu.
    boolean bShareAvail = (dataHolder.menu != null && adapter != null);
    findItem(R.id.menu_share_social).setVisible(bShareAvail);
    if (!bShareAvail) return;
    ShareInfoHelper helper = _crtShareClickListener();
    if (helper != null) helper.attachMenu(dataHolder.menu);
  }

  private void tuneClaim(final CatalogInfoAdapter goodsInfoAdapter) {
    Holder dataHolder = _h();
    if (dataHolder.menu == null || goodsInfoAdapter == null) return;
    MenuItem item = findItem(R.id.menu_claim);
    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Holder dataHolder = FragmentCatalogPage.this._h();
        // The claim text is claim_prefix formatted with the item's nice name and id, plus a
        // trailing space, then opened in the messages screen; name and id are read at click time.
        String claim = Tools.getResources()
            .getString(R.string.claim_prefix, dataHolder.pathItemHolder.pathItem.getNiceName(), Long.valueOf(dataHolder.pathItemHolder.pathItem.getItemId())) + " ";
        FragmentMessages.launch(FragmentCatalogPage.this, claim);
        return true;
      }
    });
    // Visibility depends on pathItem being set now, while the listener reads it again when
    // clicked.
    item.setVisible(dataHolder.pathItemHolder.pathItem != null);
  }

  private void tuneMaps(final CatalogInfoAdapter goodsInfoAdapter) {
    Holder dataHolder = _h();
    if (dataHolder.menu == null || goodsInfoAdapter == null) return;

    // Areas from getAreas(0) are captured once, and both the menu entry and the on-page button
    // pass this same set.
    final HashSet areasLinked = goodsInfoAdapter.getAreas(0);
    MenuItem item = findItem(R.id.menu_show_on_map);
    boolean bMapAvail = dataHolder.pathItemHolder.pathItem != null && areasLinked != null && !areasLinked.isEmpty();
    item.setVisible(bMapAvail);
    if (!bMapAvail) return;

    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Holder dataHolder = FragmentCatalogPage.this._h();
        Listener listener2 = FragmentCatalogPage.this._l();
        if (listener2 == null) return false;
        listener2.onMapLinkClicked(dataHolder.pathItemHolder.pathItem, areasLinked);
        return true;
      }
    });

    // AQuery shows bt_page_map and the round-button container in the page root; this step only
    // shows them, it does not hide them.
    AQuery aq = new AQuery(dataHolder.root);
    aq.id(R.id.bt_page_map).clicked(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Holder dataHolder = FragmentCatalogPage.this._h();
        FragmentCatalogPage.this.onMapLinkClicked(dataHolder.pathItemHolder.pathItem, areasLinked);
      }
    }).visible();
    aq.id(R.id.fr_page_catalog_round_buttons).visible();
  }

  private MenuItem findItem(int menuItemId) {
    Holder dataHolder = _h();
    MenuItem item = dataHolder == null || dataHolder.menu == null ? null : dataHolder.menu.findItem(menuItemId);
    // A stub instead of null lets callers chain setVisible and listener calls before the menu
    // exists or when an id is absent.
    return item == null ? Tools.stubMenuItem() : item;
  }

  // ***********************************************************
  // ***** ActionBar Share button //
  private ShareInfoHelper m_shareInfoHelper;
  private MenuItem.OnMenuItemClickListener m_menuShareClickListener;

  private ShareInfoHelper _crtShareClickListener() {
    // One helper per fragment instance, so texts built on the first successful selection are kept
    // for later ones.
    if (m_shareInfoHelper != null) return m_shareInfoHelper;

    return m_shareInfoHelper = new ShareInfoHelper(getActivity()) {
      public String title;
      public String descriptionToShare;
      public String urlTitleOrig;

      @Override
      protected void onSocialSelected(IRSocialManager.SOCIAL social) {
        // check if initialized
        if (title == null) {
          Holder dataHolder = FragmentCatalogPage.this._h();
          Adapter adapter1 = dataHolder.adapterFactory == null ? null : dataHolder.adapterFactory.getAdapterInstance(AdapterFactory.TYPE.INFO_FULL);
          CatalogInfoAdapter goodsInfoAdapter1 = adapter1 instanceof CatalogInfoAdapter ? (CatalogInfoAdapter) adapter1 : null;
          if (goodsInfoAdapter1 == null) {
            onError();
            return;
          }
          title = goodsInfoAdapter1.getTitle();
          String str = goodsInfoAdapter1.getDescr(true);
          if (str == null) str = "";
          // The description is the title, a newline, then the HTML description as plain text, e.g.
          // title "Lamp" and "<b>Red</b>" give "Lamp\nRed"; a null description leaves "Lamp\n".
          descriptionToShare = title + "\n" + Html.fromHtml(str).toString();
          urlTitleOrig = Tools.shareUrlCatalogItem(goodsInfoAdapter1.getGoodsId());

          // If any part is empty, title is reset so the next selection tries again, onError runs
          // and the super call is skipped.
          if (Tools.isEmpty(title) || Tools.isEmpty(descriptionToShare) || Tools.isEmpty(urlTitleOrig)) {
            title = null;
            onError();
            return;
          }
        }

        super.onSocialSelected(social);
      }


      @Override
      protected String getSocialText(IRSocialManager.SOCIAL socialManager, String prefixText, String extraText) {
        if (socialManager == IRSocialManager.SOCIAL.TWITTER) {
          // Twitter gets share_tw_text filled with extraText, the app name and prefixText; every
          // other network gets the full description.
          return FragmentCatalogPage.this.getResources().getString(R.string.share_tw_text, extraText, FragmentCatalogPage.this.getString(R.string.app_name), prefixText);
        } else {
          return descriptionToShare;
        }
      }

      @Override
      protected String emailText(String prefixText, String extraText) {
        // The email body is the description, a blank line, then email_postfix with the same three
        // values as the Twitter text.
        return descriptionToShare + "\n\n" +
            Tools.getResources().getString(R.string.email_postfix, extraText, Tools.getString(R.string.app_name), prefixText);
      }

      @Override
      protected String emailSubject(String prefixText) {
        return title;
      }

      @Override
      protected String getShareUrl() {
        return urlTitleOrig;
      }
    };
  }

  private void _callSetFavorite(final boolean bAdd, final CatalogInfoAdapter goodsInfoAdapter) {
    Holder dataHolder = _h();
    // The processor is created once, and its callback captures the adapter passed on this first
    // call, so later results refresh that same adapter.
    if (dataHolder.favoritesProcessor == null) {
      dataHolder.favoritesProcessor =
          FavoritesProcessor.newInstance(getActivity(), new FavoritesProcessor.Listener() {
            @Override
            public void onResultFavorites(boolean bAdd, boolean bOK, String errDescrIgnored) {
              if (bAdd) {
                Tools.toast(bOK ? R.string.goods_item_fav_add_succ : R.string.goods_item_fav_add_fail);
              } else {
                Tools.toast(bOK ? R.string.goods_item_fav_rem_succ : R.string.goods_item_fav_rem_fail);
              }
              // TODO get result from processor
              goodsInfoAdapter.enableCachedVersion(false);
              goodsInfoAdapter.refresh();
            }
          });
    }

    // A false result means a request is still running, so the user is asked to wait and the menu
    // is left unchanged.
    if (!dataHolder.favoritesProcessor.setFavorites(bAdd, goodsInfoAdapter.getGoodsId())) {
      Tools.toast(R.string.please_wait_finish_request);
      return;
    }
    // swap add/remove favorites menu items
    _h().menu.findItem(R.id.menu_favorites_add).setVisible(!bAdd);
    _h().menu.findItem(R.id.menu_favorites_remove).setVisible(bAdd);
  }

}
