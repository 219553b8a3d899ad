package org.ixnolio.karaokee.fragments;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.andraskindler.quickscroll.QuickScroll;

import org.ixnolio.karaokee.Karaokee;
import org.ixnolio.karaokee.R;
import org.ixnolio.karaokee.adapters.ArtistsAdapter;
import org.ixnolio.karaokee.adapters.FavoritesListAdapter;
import org.ixnolio.karaokee.adapters.SongsByArtistAdapter;
import org.ixnolio.karaokee.adapters.SongsListAdapter;
import org.ixnolio.karaokee.custom.ProgressBar;
import org.ixnolio.karaokee.database.FilterCursorWrapper;
import org.ixnolio.karaokee.database.SongsDataBase;
import org.ixnolio.karaokee.interfaces.DataSource;
import org.ixnolio.karaokee.interfaces.FragmentSetListener;
import org.ixnolio.karaokee.interfaces.InterfaceManipulationsListener;
import org.ixnolio.karaokee.serverpart.PlayerControl;
import org.ixnolio.karaokee.utils.ViewUtils;

/**
 * Класс окна приложения, одно из двух главных окон, отображающее списки,
 * работает во вьюпейджере с окном с плейлистом
 */
public class MainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Адаптер списка исполнителей
	 */
	private ArtistsAdapter artistsAdapter;
	
	/**
	 * Слушатель-интерфейс для взаимодействия с Activity
	 */
	private InterfaceManipulationsListener listener;

	/**
	 * Адаптер списка песен для отображения по исполнителю
	 */
	private SongsByArtistAdapter songsByArtistAdapter;

	/**
	 * Аддаптер общего списка песен
	 */
	private SongsListAdapter songsListAdapter;

	/**
	 * Адаптер списка песен в избранном
	 */
	private FavoritesListAdapter favoritesAdapter;

	/**
	 * Адаптер списка песен отсортированного по полю title таблицы song
	 */
	private SongsListAdapter songsByTitlesListAdapter;

	/**
	 * Всплывающее окно, для покзаза пунктов добавления в избранное, текста,
	 * воспроизведения и добавления в список
	 */
	private PopupWindow window;

	/**
	 * переиспользуемый наполнитель интерфейса
	 */
	private LayoutInflater inflater;

	/**
	 * Признак того, что отображается список, отсортированный по названиям
	 */
	private boolean isOrderByTitle;
	/**
	 * Переменная, хранящая в себе последнюю нажатую позицию списка с исполнителями,необходимо для кнопки назад,
	 * чтобы отображать список тех же исполнителей
	 */
	private int lastPosition = -1;
	/**
	 * Адаптер для загрузки списков
	 */
	private SetAdapter task;

	/**
	 * собственно список отображаемый
	 */
	private ListView list;

	/**
	 * Текущий тип списка отображения
	 * (исполнители,песни,избранное,песни по исполнителю,песни по названиям)
	 */
	private int savetype;

	/**
	 * Переменная, для хранения плэйлиста
	 */
	private String playlist;

	/**
	 * Переменная, для хранения номера плэйлиста
	 */
	private int playListId;

	/**
	 * Переменная, для хранения базы данных
	 */
	private SongsDataBase songsDbOpenHelper;

	/**
	 * Viewgroup для отрисовки элемента поверх которого всплыл поп ап
	 */
	private RelativeLayout selectedItem;

	/**
	 * Номер песни, используется для вставки ее в очередь на воспроизведение
	 */
	private int currentSongId = -1;

	/**
	 * элемент, взаимодействующий с плеером
	 */
	private PlayerControl.PlayerManager playerManager;

	/**
	 * индикация состояния присоединения к управляющему серверу
	 */
	private boolean su = true;

	/**
	 * интерфейс для назначения на него метода на случай завершения поиска
	 */
	private SongsListAdapter.OnSearchFinished caller;

	/**
	 * диалог текста
	 */
	private ProgressBar pd;

	/**
	 * диалог загрузки списка
	 */
	private ProgressBar dialog;

	/**
	 * Контроллер для быстрого поиска
	 */
	private QuickScroll quickScroll;

	/**
	 * источник курсора, передаваемого адаптеру из ДАО
	 */
	private DataSource mDataSource;

	/**
	 * переменная указатель, для сбрасывания настроек, так как пользователь может сменить плэйлист,
	 * то необходимо сбросить на фрагменте setByArtist настройки
	 */
	private boolean newInstance = true;


	/**
	 * Окно размер сайса всплывающего окна
	 */
	private static final int POPUP_WINDOW_WIDTH = 500;

	/**
	 * Размер бука для отрисовки
	 */
	private static final int QUICK_SCROLL_LETTER_SIZE = 48;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		// Получаем View родительского класа и загружаем список
		View v = inflater.inflate(R.layout.main_fragment, container, false);
		// The hosting activity must implement InterfaceManipulationsListener, or this cast throws
		// ClassCastException.
		listener = (InterfaceManipulationsListener) inflater.getContext();
		list = (ListView) v.findViewById(R.id.listView);
		list.setTextFilterEnabled(true);

		quickScroll = (QuickScroll) v.findViewById(R.id.quickscroll);

		if (songsDbOpenHelper == null) {
			songsDbOpenHelper = Karaokee.getSongsDbHelper();
		}

		// The first playlist is picked only when none was set through setPlayList. An empty
		// playlist list leaves playListId at -1, which the popup actions treat as "no playlist"
		// and answer with an error toast.
		if (newInstance) {
			if (playlist == null) {
				try {
					playlist = songsDbOpenHelper.getPlayLists().get(0);
					playListId = songsDbOpenHelper.getPlayListNumber(playlist);
				} catch (IndexOutOfBoundsException ioobe) {
					playlist = "";
					playListId = -1;
				}
			}
		}
		listener.showBar();

		return v;
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((FragmentSetListener) inflater.getContext())
				.onFragmentSet(getClass().getCanonicalName());

		// When the fragment's view is rebuilt after an earlier finished load, the existing
		// adapters are reattached instead of querying again. artistsAdapter is dropped first so
		// the ARTISTS branch creates a new one.
		if (!newInstance && (this.task != null)
				&& (task.getStatus() != AsyncTask.Status.RUNNING)) {
			artistsAdapter = null;
			switch (savetype) {
			case SetAdapter.ALL:
				list.setAdapter(songsListAdapter);
				break;

			case SetAdapter.FAVORITES:
				list.setAdapter(favoritesAdapter);
				break;

			// ARTISTS falls through on purpose: both artist views go back to the artist list,
			// since the artist name for BY_ARTIST is not kept.
			case SetAdapter.ARTISTS:

			case SetAdapter.BY_ARTIST:
				setByArtist();
				break;
			case SetAdapter.BY_TITLES:
				list.setAdapter(songsByTitlesListAdapter);
				break;
			}
			
			list.setOnItemClickListener(listClickListener);
		}

		// newInstance is set by setPlayList, so a playlist change forces a full reload starting
		// from the list of all songs.
		if (newInstance) {
			setFullList();
			newInstance = false;

		}
	}

	/**
	 * Устанавливает интерфейс для окна, взаимодействующего с адаптером, как
	 * конкретно он будет реализован, решается в установке интерфейса
	 * @param caller вызываемый метод интерфейса
	 */
	public void setOnSearchFinished(SongsListAdapter.OnSearchFinished caller) {
		this.caller = caller;
	}

	public void setSU(boolean su) {
		this.su = su;
	}

	public void setPlayList(String playlist) {
		// Adapters built for the previous playlist are not cleared here; only the reload in
		// onActivityCreated picks up the new name.
		newInstance = true;
		this.playlist = playlist;
		SongsDataBase songsDbOpenHelper = Karaokee.getSongsDbHelper();
		playListId = songsDbOpenHelper.getPlayListNumber(playlist);
	}

	/**
	 * Выполняет после запроса к ДАО фильтрацию полученного курсора, реализует
	 * интерфейс, для выбора данных, передаваемых при обращении к методу, т.к.
	 * все фильтруется по начальным буквам, то нужно выбрать данные, по которым
	 * будет происходить фильтрация и индекс, данные в ячейке под которым будут
	 * в дальнейшем фильтроваться
	 * 
	 * реализуется установкой FilterQueryProvider в адаптер
	 * 
	 * @param s
	 *            строка, по которой ничинается искомое
	 */
	public void performFilter(final String s) throws NullPointerException {

		if (isOrderByTitle) {
			songsByTitlesListAdapter
					.setFilterQueryProvider(new FilterQueryProvider() {

						@Override
						public Cursor runQuery(CharSequence constraint) {
							// Filtering wraps the adapter's first cursor each time, so a new
							// prefix always starts from the unfiltered data rather than the
							// previous result.
							return new FilterCursorWrapper(
									songsByTitlesListAdapter
											.getFirstCursor(), s,
									songsByTitlesListAdapter
											.getTitleIndex());
						}
					});
			songsByTitlesListAdapter.getFilter().filter("");
		} else {
			songsListAdapter.setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {
					return new FilterCursorWrapper(songsListAdapter
							.getFirstCursor(), s, songsListAdapter
							.getArtistIndex());
				}
			});
			songsListAdapter.getFilter().filter("");
		}
	}

	/**
	 * Пока загружаются данные не дает пользоваться списком и
	 * затеняет его
	 */
	public void startLoading() {
		// May be called before onCreateView has set list; the NullPointerException is swallowed so
		// the call then does nothing.
		try {
			list.setAlpha(0.5f);
			list.setEnabled(false);
		} catch (NullPointerException npe) {
		}
	}

	/**
	 * Возвращает в исходное состояние списки
	 */
	public void stopLoading() {
		try {
			list.setAlpha(1f);
			list.setEnabled(true);
		} catch (NullPointerException npe) {
		}
	}

	/**
	 * Задает объект для взаимодействия с плеером
	 * 
	 * @param playerManager
	 *            объект для взаимодействия с плеером
	 */
	public void setPlayerManager(PlayerControl.PlayerManager playerManager) {
		this.playerManager = playerManager;
	}

	/**
	 * Рисует всплывающее окно с кнопками
	 * 
	 * @param parent
	 *            View поверх которого всплывет окно
	 * @param favorites
	 *            необходимо это чтобы в зависимости от этого сменить надпись в
	 *            кнопке добавления в избранное
	 */
	private void showPopup(final View parent, final boolean favorites) {
		final String error = getResources().getString(R.string.error_occured);
		View.OnClickListener popUpListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.playButton:
					if (playListId != -1) {
						playerManager.play(playListId, currentSongId);
					} else {
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}
					hidePopUp();
					break;
				case R.id.addToPlalistButton:
					if (playListId != -1) {
						playerManager.addToPlayList(playListId, currentSongId);
					} else {
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}
					hidePopUp();
					break;
				case R.id.addToFavoritesButton:
					if (!favorites) {
						if (currentSongId != -1) {
							songsDbOpenHelper.saveInFavorites(currentSongId,
									playListId);
						} else {
							Toast.makeText(getActivity(), error,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						songsDbOpenHelper.removeFromFavorites(currentSongId);
						setFavorites();
					}

					hidePopUp();
					break;
				case R.id.textButton:
					if (playListId != -1) {
						if (pd == null) {
							pd = new ProgressBar(getActivity());
						}
						pd.setMessage(getResources().getString(R.string.getting_text));
						pd.show();
						playerManager.getLyrics(playListId, currentSongId);
					} else {
						Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT)
								.show();
					}
					hidePopUp();
					break;
				case R.id.cancelButton:
					hidePopUp();
					break;
				}
			}
		};

		View v = inflater.inflate(R.layout.popup_window, null);
		Button play = (Button) v.findViewById(R.id.playButton);
		play.setOnClickListener(popUpListener);
		Button addToPlaylist = (Button) v
				.findViewById(R.id.addToPlalistButton);
		addToPlaylist.setOnClickListener(popUpListener);

		// Without a connection to the control server, play and add-to-queue are hidden with their
		// dividers; favorites and lyrics stay.
		if (!su) {
			play.setVisibility(View.GONE);
			addToPlaylist.setVisibility(View.GONE);
			v.findViewById(R.id.div).setVisibility(View.GONE);
			v.findViewById(R.id.div1).setVisibility(View.GONE);
		}

		Button addToFav = (Button) v.findViewById(R.id.addToFavoritesButton);
		addToFav.setOnClickListener(popUpListener);

		if (favorites) {
			addToFav.setText(getResources().getString(
					R.string.remove_from_favorites));
		}
		v.findViewById(R.id.textButton).setOnClickListener(popUpListener);
		v.findViewById(R.id.cancelButton).setOnClickListener(popUpListener);

		window = new PopupWindow(v, POPUP_WINDOW_WIDTH,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Making the popup focusable lets it receive touches and be closed with the back key.
		window.setFocusable(true);
		window.update();
		window.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
	}

	/**
	 * Отображает текст, скрывает диалог прогресса получения текста
	 * @param text слова песни для вставки в диалог
	 */
	public void showLyrics(String text) {
		
		if (pd!=null && pd.isShowing()) {
			pd.dismiss();
		}
		// If the title lookup throws NullPointerException, the dialog opens with an empty title
		// instead of failing.
		String songTitle="";
		try {
			songTitle = songsDbOpenHelper.getSongTitle(currentSongId, playListId);
		} catch (NullPointerException e) {
		}
		com.gc.materialdesign.widgets.Dialog dialog = new com.gc.materialdesign.widgets.Dialog(
				getActivity(),
				songTitle,
				text, true, getResources().getString(R.string.close));
		dialog.show();
	}

	/**
	 * Скрывает всплывающее окно
	 */
	private void hidePopUp() {
		// selectedItem is set in the item click handler, so this assumes the popup was opened from
		// a list item.
		selectedItem.setSelected(false);
		if (window != null) {
			window.dismiss();
		}
	}

	/**
	 * Задает список со всеми треками в плэйлисте
	 */
	public void setFullList() {
		task = new SetAdapter(SetAdapter.ALL);
		task.execute();
	}

	/**
	 * задает список по исполнителям
	 */
	public void setByArtist() {
		task = new SetAdapter(SetAdapter.ARTISTS);
		task.execute();
	}

	/**
	 * Задает список избранного
	 */
	public void setFavorites() {
		task = new SetAdapter(SetAdapter.FAVORITES);
		task.execute();
	}

	/**
	 * Задает список со всеми песнями определенного исполнителя, то есть в
	 * списке показываются только песни от определенного исполнителя
	 * 
	 * @param artist
	 *            исполнитель, название группы, с которым будет сделан запрос
	 */
	public void setSongsByArtistList(String artist) {
		listener.showBackButton();
		task = new SetAdapter(SetAdapter.BY_ARTIST);
		task.execute(artist);
	}

	/**
	 * Задает список с песнями отсортированными по title
	 */
	public void setByTitles() {
		task = new SetAdapter(SetAdapter.BY_TITLES);
		task.execute();
	}

	/**
	 * Метод для инициализации быстрого поиска
	 */
	private void setQuickScroll() {
		quickScroll.init(QuickScroll.TYPE_INDICATOR_WITH_HANDLE, list,
				QuickScroll.STYLE_HOLO);
		quickScroll.setFixedSize(1);
		quickScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, QUICK_SCROLL_LETTER_SIZE);
	}

	/**
	 * Запускает загрузчик курсора для текущего типа списка
	 */
	private void startManageCursor() {
		// The loader id is the list type. initLoader reuses an existing loader with the same id,
		// so a second load of one type does not build a new loader.
		getLoaderManager().initLoader(savetype, null, this);

	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// mDataSource is read when the loader is created. It is set in onPostExecute just before
		// startManageCursor runs.
		return new MyCursorLoader(inflater.getContext(), mDataSource);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the three types built on a data source get a loader cursor here. FAVORITES and
		// BY_ARTIST adapters query the database themselves.
		switch (savetype) {
		case SetAdapter.ALL:
			songsListAdapter.swapCursor(cursor);
			break;
		case SetAdapter.ARTISTS:
			if (artistsAdapter!=null) {
				artistsAdapter.swapCursor(cursor);
			}
			break;
		case SetAdapter.BY_TITLES:
			songsByTitlesListAdapter.swapCursor(cursor);
			break;
		}

		setQuickScroll();
		if (dialog != null) {
			dialog.dismiss();
		}
		// The list should now be shown.

	}

	public void onLoaderReset(Loader<Cursor> loader) {
	}


	/**
	 * Обработчик нажатия на элемент списка, в зависимости от типа списка
	 * показывает всплывающее окно или список песен исполнителя
	 */
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent,
				final View view, int position, long id) {
			ViewUtils.hideSoftKeyboard(getActivity());
			// Reset to 0 before the switch; the ARTISTS case leaves it at 0 because it opens a
			// list, not the popup.
			currentSongId = 0;
			selectedItem = (RelativeLayout) view;
			selectedItem.setSelected(true);
			switch (savetype) {
			case SetAdapter.ALL:
				// A favorite or an artist's song may have set another playlist; the rows of this
				// list belong to the shown one.
				playListId = songsDbOpenHelper.getPlayListNumber(playlist);
				currentSongId = songsListAdapter.getSongId(position);
				showPopup(view, false);
				break;
			case SetAdapter.FAVORITES:
				currentSongId = favoritesAdapter.getSongId(position);
				// A favorite can belong to any playlist, so the target playlist is taken from the
				// row and overrides the current one.
				playListId = favoritesAdapter.getPlaylist(position);
				showPopup(view, true);
				break;
			case SetAdapter.ARTISTS:
				lastPosition = position;
				setSongsByArtistList(artistsAdapter.getArtist(position));
				break;
			case SetAdapter.BY_ARTIST:
				currentSongId = songsByArtistAdapter.getSongId(position);
				playListId = songsDbOpenHelper
						.getPlayListById(songsByArtistAdapter
								.getItemId(position));
				showPopup(view, false);
				break;
			case SetAdapter.BY_TITLES:
				playListId = songsDbOpenHelper.getPlayListNumber(playlist);
				currentSongId = songsByTitlesListAdapter.getSongId(position);
				showPopup(view, false);
				break;
			}
		}
	};

	/**
	 * Static so that it holds no reference to the fragment. It only pulls the cursor from the data
	 * source on a background thread.
	 */
	static class MyCursorLoader extends CursorLoader {
		DataSource mDataSource;

		public MyCursorLoader(Context context, DataSource dataSource) {
			super(context);
			mDataSource = dataSource;
		}

		/**
		 * Not attached to Activity
		 * still can access getContext()
		 */
		@Override
		public Cursor loadInBackground() {

			return mDataSource.getList();
		}
	}

	/**
	 * Загрузчик, который отображает прогресс и загружает адаптер в списке
	 * 
	 * 
	 */

	private class SetAdapter extends AsyncTask<String, Void, Boolean> {
		/**
		 * These values also serve as loader ids in startManageCursor.
		 */
		public static final int ALL = 1; // отображается список объединенных таблиц(то есть показывает пары исполнитель-песня)
		public static final int FAVORITES = 2; // отображает список избранных
		public static final int ARTISTS = 3; // отображает список исполнителей
		public static final int BY_ARTIST = 4; // отображает список песен и собственно по исполнителю
		public static final int BY_TITLES = 5; // отображает список песен, отсортированный по названиям

		/**
		 * The constructor runs on the calling thread and sets the fragment's list type at once,
		 * before the task runs, so later callbacks see the new type.
		 */
		public SetAdapter(int savetype) {
			MainFragment.this.savetype = savetype;
			if (savetype == ALL || savetype == BY_TITLES) {
				listener.showSearchButton(true);
			} else {
				listener.showSearchButton(false);
			}
			// getResources throws IllegalStateException when the fragment is detached. dialog then
			// keeps its previous value, which may be null.
			try {
				dialog = new ProgressBar(inflater.getContext());
				dialog.setMessage(getResources().getString(
						R.string.loading_list));
			} catch (IllegalStateException ise) {
			}
		}

		@Override
		protected void onPreExecute() {
			
			switch (savetype) {
			case ALL:
				// The progress dialog is shown only when an adapter must be built; reusing a
				// cached adapter gives no flicker.
				if (songsListAdapter==null) {
					dialog.show();
				}
				break;
			case BY_TITLES:
				if (songsByTitlesListAdapter==null) {
					dialog.show();
				}
				break;
			case ARTISTS:
				if (artistsAdapter==null) {
					dialog.show();
				}
				break;	

			default:
				dialog.show();
				break;
			}
			super.onPreExecute();
		}

		/**
		 * Настраиваем адаптеры и получаем курсоры через ДАО
		 */
		@Override
		protected Boolean doInBackground(String... artist) {
			boolean loadCursor = false;
			try {
				switch (savetype) {
				// ALL, ARTISTS and BY_TITLES adapters are cached and built only once per fragment.
				// Only then does loadCursor request a background cursor load.
				case ALL:
					isOrderByTitle = false;
					if (songsListAdapter == null) {
						songsListAdapter = new SongsListAdapter(inflater,
								playlist, false) {
						};
						songsListAdapter.setOnSearchFinished(caller);
						loadCursor = true;
					}
					break;
				case FAVORITES:
					// Favorites and songs-by-artist are rebuilt on every call because their
					// contents depend on the latest edits or on the chosen artist.
					favoritesAdapter = null;
					favoritesAdapter = new FavoritesListAdapter(
							songsDbOpenHelper.getDatabase(), inflater) {
					};
					break;
				case ARTISTS:
					if (artistsAdapter == null) {
						artistsAdapter = new ArtistsAdapter(inflater, playlist) {
						};
						loadCursor = true;
					}
					break;
				case BY_ARTIST:
					songsByArtistAdapter = null;
					songsByArtistAdapter = new SongsByArtistAdapter(
							songsDbOpenHelper.getDatabase(), inflater, playlist, artist[0]) {
					};
					break;
				case BY_TITLES:
					isOrderByTitle = true;
					if (songsByTitlesListAdapter == null) {
						songsByTitlesListAdapter = new SongsListAdapter(inflater,
								playlist, true) {
						};
						songsByTitlesListAdapter.setOnSearchFinished(caller);
						loadCursor = true;
					}
					break;
				}
			} catch (SQLException sqle) {
				showError();
			}
			return loadCursor;
		}


		private void showError() {
			// doInBackground runs on a worker thread without a Looper; preparing one lets
			// Toast-related code on this thread avoid a failure. A pool thread is reused, so it
			// may have one from an earlier error already.
			if (Looper.myLooper() == null) Looper.prepare();
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.adapter_error_occured),
							Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		protected void onPostExecute(Boolean asyncCursorLoader) {
			// Cleared first so FAVORITES and BY_ARTIST never hand a stale data source to a later
			// loader.
			mDataSource = null;
			switch (savetype) {
			case ALL:
				// setting of list adapter to list
				lastPosition = -1;
				mDataSource = songsListAdapter.getDataSource(songsDbOpenHelper.getDatabase());
				list.setAdapter(songsListAdapter);
				break;
			case FAVORITES:
				// setting of list adapter to list
				lastPosition = -1;
				list.setAdapter(favoritesAdapter);
				setQuickScroll();
				break;
			case ARTISTS:
				mDataSource = artistsAdapter.getDataSource(songsDbOpenHelper.getDatabase());	
				list.setAdapter(artistsAdapter);
				break;
			case BY_ARTIST:
				// setting of list adapter to list
				list.setAdapter(songsByArtistAdapter);
				setQuickScroll();
				break;
			case BY_TITLES:
				lastPosition = -1;
				mDataSource = songsByTitlesListAdapter.getDataSource(songsDbOpenHelper.getDatabase());
				list.setAdapter(songsByTitlesListAdapter);
				break;
			}
			
			if (asyncCursorLoader) {
				startManageCursor();
			} else {
				setQuickScroll();
			}
			list.setOnItemClickListener(listClickListener);
			// Returning to artists restores the position of the artist last opened; the other list
			// types reset lastPosition to -1.
			if (savetype == SetAdapter.ARTISTS) {
				if (lastPosition != -1) {
					list.setSelection(lastPosition);
				} 
			}	
			if (dialog != null) dialog.dismiss();
			
			super.onPostExecute(asyncCursorLoader);
		}
	}
}
