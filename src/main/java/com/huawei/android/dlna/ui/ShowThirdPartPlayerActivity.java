/*
 * Lets the user pick an installed non-system video player for a media uri and opens it. onCreate
 * reads the uri and mime type from the intent extras and builds the candidate list with
 * filterInstalledPlayer. It then shows the chooser, or an error layout when the list is empty. The
 * chooser first tries a player package saved under default_player and launches it directly;
 * otherwise it lists the candidates with an always-use checkbox. A chosen player is launched with
 * startActivityForResult, and onActivityResult finishes this activity when the player returns.
 */
package com.huawei.android.dlna.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.dlna.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *         <p>
 *         <b>Description: A class to show a list of installed some others
 *         players.</b>
 *         </p>
 */
public class ShowThirdPartPlayerActivity extends Activity implements
		AdapterView.OnItemClickListener
{

	private ResolveListAdapter mResolveListAdapter;
	/**
	 * Candidate list; the adapter holds this same list, so a row position is also an index into
	 * it.
	 */
	private ArrayList< DisplayResolveInfo > mResolveInfoList = new ArrayList< DisplayResolveInfo >();
	private CheckBox mAlwaysCheck;
	private SharedPreferences mSharedPreferences;

	private static final String DEFAULT_PLAYER = "default_player";

	/**
	 * Tags player launches so that onActivityResult can finish this activity on return.
	 */
	private static final int REQUEST_CODE = 3000;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences( this );

		Intent intent = getIntent();
		// Without an intent there is no uri to play, so the activity closes at once.
		if ( intent == null )
		{
			finish();
		}
		else
		{
			String mimeType = intent
					.getStringExtra( "media_mime_type" );
			String uri = intent.getStringExtra( "intent_media_uri" );
			filterInstalledPlayer( uri, mimeType );
			// One or more candidates shows the chooser; an empty list shows the error layout.
			if ( mResolveInfoList != null && mResolveInfoList.size() >= 1 )
			{
				showOtherPlayersDialog();
			} else
			{
				showErrorDialog();
			}
		}
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, View view,
			int position, long id )
	{
		// The default is stored before the launch, so it is kept even if the launch then fails.
		// Any launch failure shows a toast and leaves the list open.
		try
		{
			Intent intent = mResolveInfoList.get( position ).getOrigIntent();

			boolean mIsAlwaysSelect = ( mAlwaysCheck != null ? mAlwaysCheck
					.isChecked() : false );
			if ( mIsAlwaysSelect )
			{
				ResolveInfo ri = mResolveInfoList.get( position ).getRi();
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putString( DEFAULT_PLAYER, ri.activityInfo.packageName );
				editor.commit();
			}
			startActivityForResult( intent, REQUEST_CODE );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			Toast.makeText( this, R.string.fail_to_play_msg,
					Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Collects the non-system video players able to open the given uri.
	 */
	private void filterInstalledPlayer( String uri, String fileFormat )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( Uri.parse( uri ), "video/*" );
		PackageManager pm = getPackageManager();
		List< ResolveInfo > resolveInfoList = pm.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY
						| PackageManager.GET_RESOLVED_FILTER );
		// Sorted by display label so that the list appears in alphabetical order.
		Collections.sort( resolveInfoList, new ResolveInfo.DisplayNameComparator(
				pm ) );
		if ( mResolveInfoList != null )
		{
			mResolveInfoList.clear();
			for ( ResolveInfo info : resolveInfoList )
			{
				// Apps flagged FLAG_SYSTEM are left out. Example: with one system player and two
				// user-installed players, the list holds two entries.
				if ( !( ( info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 ) )
				{
					Intent tempIntent = new Intent();
					tempIntent.setDataAndType( Uri.parse( uri ), fileFormat );
					// The explicit component sends the launch straight to this player instead of a
					// system chooser.
					tempIntent.setComponent( new ComponentName(
							info.activityInfo.packageName,
							info.activityInfo.name ) );

					DisplayResolveInfo ri = new DisplayResolveInfo();
					ri.setDisplayLabel( info.loadLabel( pm ).toString() );
					ri.setDisplayIcon( info.loadIcon( pm ) );
					ri.setOrigIntent( tempIntent );
					ri.setRi( info );

					mResolveInfoList.add( ri );
				}
			}
		}
	}

	/**
	 * Shared by the cancel and OK buttons; both just close the activity.
	 */
	private View.OnClickListener mListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			finish();
		}
	};

	private void showOtherPlayersDialog()
	{

		Intent tempIntent = null;
		// The saved package name is matched case-insensitively against each candidate.
		String defaultPlayer = mSharedPreferences.getString( DEFAULT_PLAYER,
				null );
		for ( DisplayResolveInfo info : mResolveInfoList )
		{
			if ( !TextUtils.isEmpty( defaultPlayer )
					&& info.getRi().activityInfo.packageName
							.equalsIgnoreCase( defaultPlayer ) )
			{
				tempIntent = info.getOrigIntent();
				break;
			}
		}
		// A successful launch returns without laying out any view; a failed launch shows a toast
		// and falls through to the list.
		if ( tempIntent != null )
		{
			try
			{
				startActivityForResult( tempIntent, REQUEST_CODE );
				return;
			}
			catch ( ActivityNotFoundException ex )
			{
				ex.printStackTrace();
				Toast.makeText( this, R.string.fail_to_play_msg,
						Toast.LENGTH_SHORT ).show();
			}
		}
		else if ( !TextUtils.isEmpty( defaultPlayer ) )
		{
			// The saved package is no longer among the candidates, so the preference is cleared.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString( DEFAULT_PLAYER, null );
			editor.commit();
		}
		setContentView( R.layout.dialog_third_part_player );
		setTitle( R.string.play_error_dlg_title );

		ListView listView = (ListView) findViewById( R.id.playerlist );
		final TextView hintView = (TextView) findViewById( R.id.hint );

		mAlwaysCheck = (CheckBox) findViewById( R.id.checkbox );

		// The hint is visible only while always-use is checked.
		mAlwaysCheck
				.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged( CompoundButton buttonView,
							boolean isChecked )
					{
						if ( isChecked )
						{
							hintView.setVisibility( View.VISIBLE );
						}
						else
						{
							hintView.setVisibility( View.GONE );
						}
					}
				} );

		Button btn = (Button) findViewById( R.id.choose_player_Cancel_btn );
		btn.setOnClickListener( mListener );
		mResolveListAdapter = new ResolveListAdapter( ShowThirdPartPlayerActivity.this,
				mResolveInfoList );
		listView.setAdapter( mResolveListAdapter );

		listView.setOnItemClickListener( this );
	}

	private void showErrorDialog()
	{
		setContentView( R.layout.dialog_play );
		setTitle( R.string.common_dialog_title_text_error );

		Button btn = (Button) findViewById( R.id.choose_player_Ok_btn );
		btn.setOnClickListener( mListener );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode,
			Intent data )
	{
		// Finishes whatever the result code is, so returning from the player closes this screen
		// too.
		if ( REQUEST_CODE == requestCode )
			finish();
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Shows the label and icon of each DisplayResolveInfo, reading straight from the list it was
	 * given.
	 */
	private static class ResolveListAdapter extends BaseAdapter
	{

		private List< DisplayResolveInfo > mListResolveInfo = null;
		LayoutInflater inflater = null;

		@SuppressWarnings ( "unused" )
		public ResolveListAdapter( Context context,
				List< DisplayResolveInfo > listAppInfo )
		{
			inflater = (LayoutInflater) context
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			mListResolveInfo = listAppInfo;
		}

		@Override
		public int getCount()
		{
			if ( mListResolveInfo == null || mListResolveInfo.size() == 0 )
			{
				return 0;
			}

			return mListResolveInfo.size();
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public Object getItem( int position )
		{
			return mListResolveInfo.get( position );
		}

		private static class PackageViewHolder
		{
			TextView mAppName;
			ImageView mAppIcon;

			public PackageViewHolder( View view )
			{
				mAppName = (TextView) view.findViewById( R.id.third_app_name );

				mAppIcon = (ImageView) view.findViewById( R.id.third_app_icon );
			}
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View view;
			PackageViewHolder holder;

			// A recycled row is reused only if it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if ( convertView == null || convertView.getTag() == null )
			{
				view = inflater.inflate( R.layout.third_part_player_item, null );
				holder = new PackageViewHolder( view );
				view.setTag( holder );
			}
			else
			{
				view = convertView;
				holder = (PackageViewHolder) convertView.getTag();
			}

			DisplayResolveInfo appInfo = (DisplayResolveInfo) getItem( position );

			holder.mAppName.setText( appInfo.getDisplayLabel() );
			holder.mAppIcon.setImageDrawable( appInfo.getDisplayIcon() );

			return view;
		}
	}
	/**
	 * One candidate: its ResolveInfo, its label and icon, and the explicit intent that launches
	 * it.
	 */
	private static final class DisplayResolveInfo
	{
		private ResolveInfo ri;
		private String displayLabel;
		private Drawable displayIcon;
		private Intent origIntent;

		public DisplayResolveInfo()
		{
		}

		public ResolveInfo getRi()
		{
			return ri;
		}

		public void setRi( ResolveInfo ri )
		{
			this.ri = ri;
		}

		public String getDisplayLabel()
		{
			return displayLabel;
		}

		public void setDisplayLabel( String displayLabel )
		{
			this.displayLabel = displayLabel;
		}

		public Drawable getDisplayIcon()
		{
			return displayIcon;
		}

		public void setDisplayIcon( Drawable displayIcon )
		{
			this.displayIcon = displayIcon;
		}

		public Intent getOrigIntent()
		{
			return origIntent;
		}

		public void setOrigIntent( Intent origIntent )
		{
			this.origIntent = origIntent;
		}

	}
}
