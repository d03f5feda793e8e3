/*
 * Shares text, and optionally a copy of an image, to LINE or Twitter through an ACTION_SEND intent
 * started from the stored Activity, and reports the outcome to native code through postResult.
 * setUp must run first because every other method reads s_RootActivity. postLINE and postTW check
 * that the target package is installed; if it is missing they show a dialog, and if it is present
 * postIntent builds the intent. postIntent copies any image into a per-package folder under the
 * public Pictures directory so the receiving app can read it. The host activity must forward its
 * onActivityResult here; for this request code it shows a dialog whose listeners send the stored
 * result string to native code.
 */
package plugin.cocos2dx.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * SNSヘルパー
 *
 */
public class SNSHelper {

	// ------------------------- オンメモリで持つデータ
	
	/** 処理を実行するActivity */
	static private Activity s_RootActivity = null;

	/** request code */
	static private final int REQUEST_CODE_SNS = 87362294;
	
	// ------------------------- 投稿結果処理用データ
	
	/** タイトル(onActivityResult内で使う) */
	static private String s_TitleString = "";
	
	/** 結果(onActivityResult内で使う) */
	static private String s_ResultString = "";
	
	// ------------------------- JNI

    /** 処理結果を通知 */
    public static native void postResult( String pString );

	// ------------------------- データの初期化系
	
    /** セットアップ */
	public static void setUp( Activity pActivity )
	{
		Log.d( "TAG", "+++++++++++++++++++++++++ setUp" );
		// Only a reference is kept; the check, dialog, intent and storage methods all dereference
		// it, so calling them before setUp throws a NullPointerException.
		s_RootActivity = pActivity;
	}

    // ------------------------- API操作系

	/** パッケージが有効か判定 */
	private static boolean checkPackage( String pPkName )
	{
        PackageManager pm = s_RootActivity.getPackageManager();
        boolean isExistPackage = false;

        try
        {
            // getPackageInfo throws NameNotFoundException for an uninstalled package, which skips
            // the assignment and leaves false; other exceptions still propagate.
            pm.getPackageInfo( pPkName, PackageManager.GET_ACTIVITIES );
            isExistPackage = true;
        }
        catch ( PackageManager.NameNotFoundException e ) { }

        return isExistPackage;
	}
	
	/** コンテンツを投稿 */
	public static void postIntent( String pText, String pImgPath, String pPkName )
	{
		// 投稿
		Intent intent = new Intent( Intent.ACTION_SEND );

		// With an empty name no package is set, so the system resolves any app that handles
		// ACTION_SEND.
		if ( ! pPkName.equals( "" ) )
		{
			// パッケージ指定
			intent.setPackage( pPkName );
		}
		
		// テキストを設定
		intent.putExtra( Intent.EXTRA_TEXT, pText );
		// text/plain is the default type and is replaced only if the image copy below succeeds.
		intent.setType( "text/plain" );

		// 画像を設定
		if ( ! pImgPath.equals( "" ) )
		{
			// 画像指定あり
			
			try
			{
				// 画像URIを指定
				Uri originalImageUri = Uri.parse( pImgPath );
				
				// APIが直接読み込めるURIをPublicストレージに生成
				Uri readableFileUri = saveToPublicStrage( originalImageUri );
				
				// The image type and stream are set only when the copy succeeded; otherwise only
				// the text is sent, as text/plain.
				if ( readableFileUri != null )
				{
					// 書き出しに成功した
					
					// intentに画像を設定
					intent.setType( "image/*" );
					intent.putExtra( Intent.EXTRA_STREAM, readableFileUri );
				}
			}
			catch ( Exception e )
			{
				// 画像の指定に失敗した場合はスルー
			}
		
		}

		// 起動
		s_RootActivity.startActivityForResult( intent, REQUEST_CODE_SNS );
	}
	
	
	/** LINEで投稿 */
	public static void postLINE( final String pText, final String pImgPath, final String pLink )
	{
		final String LINE_PKNAME = "jp.naver.line.android";

		if ( ! checkPackage( LINE_PKNAME ) )
		{
			// アプリなし
			
            s_RootActivity.runOnUiThread(
            	new Runnable() 
            	{
            		// runOnUiThread builds the dialog on the UI thread whatever thread called
            		// postLINE.
            		public void run() 
            		{
            			new AlertDialog.Builder( s_RootActivity )
            	        .setTitle( "LINEアプリがありません" )
            	        .setMessage( "ストアからダウンロードしてください。" )
            	        .setPositiveButton(
            	        	"OK",
            	        	new DialogInterface.OnClickListener()
            		        {
            					public void onClick( DialogInterface dialog, int which ) 
            					{
            						// The result is sent only when OK is tapped; no cancel
            						// listener is set, so dismissing the dialog another way sends
            						// nothing.
            						postResult( "UnAbailale" );
            					}
            		        }
            	        )
            	        .show();
            		}
            	}
            );
		}
		else
		{
			// LINE起動
			Log.d( "TAG", "+++++++++++++++++++++++++ postTW" );
			Log.d( "TAG", "text " + pText );
			Log.d( "TAG", "img " + pImgPath );
			Log.d( "TAG", "link " + pLink );
			Log.d( "TAG", "cocos path " + Cocos2dxHelper.getCocos2dxWritablePath() );

			// Text and link are joined by one space, so "Score 10" and "L" become "Score 10 L".
			postIntent( pText + " " + pLink, pImgPath, LINE_PKNAME );
		}
	}
	
	/** ツイッターで投稿 */
	public static void postTW( final String pText, final String pImgPath, final String pLink )
	{
		if ( ! checkPackage( "com.twitter.android" ) )
		{
			// ツイッターアプリが入っていない
			
            s_RootActivity.runOnUiThread(
            	new Runnable() 
            	{
            		public void run() 
            		{
            			new AlertDialog.Builder( s_RootActivity )
            	        .setTitle( "Twitterアプリがありません" )
            	        .setMessage( "ストアからダウンロードしてください。" )
            	        .setPositiveButton(
            	        	"OK",
            	        	new DialogInterface.OnClickListener()
            		        {
            					public void onClick( DialogInterface dialog, int which ) 
            					{
            						postResult( "UnAbailale" );
            					}
            		        }
            	        )
            	        .show();
            		}
            	}
            );
		}
		else
		{
			// ツイッター起動
			Log.d( "TAG", "+++++++++++++++++++++++++ postTW" );
			Log.d( "TAG", "text " + pText );
			Log.d( "TAG", "img " + pImgPath );
			Log.d( "TAG", "link " + pLink );
			Log.d( "TAG", "cocos path " + Cocos2dxHelper.getCocos2dxWritablePath() );

			// Same as the LINE path but targets the Twitter package, with the same space-joined
			// text.
			postIntent( pText + " " + pLink, pImgPath, "com.twitter.android" );
		}
	}

	/**
	 * Must be forwarded from the host activity; request codes other than REQUEST_CODE_SNS are
	 * logged and otherwise ignored.
	 */
	static public void onActivityResult( int pRequestCode, int pResultCode, Intent pData )
	{
		Log.d( "TAG", "+++++++++++++++++++++++++ onActivityResult" );
		Log.d( "TAG", "+++++++++++++++++++++++++ requestCode : " + pRequestCode );
		Log.d( "TAG", "+++++++++++++++++++++++++ resultCode : " + pResultCode );
		Log.d( "TAG", "+++++++++++++++++++++++++ data : " + pData );
		
		switch ( pRequestCode ) 
		{
		// Result codes other than OK or CANCELED keep the エラー title and leave s_ResultString at
		// its previous value, which is empty on first use.
		case REQUEST_CODE_SNS:

			// 結果のタイトルを設定
			s_TitleString = "エラー";
			
			// 投稿完了
			if ( pResultCode == Activity.RESULT_OK ) 
			{
				Log.d( "TAG", "+++++++++++++++++++ 投稿完了" );
				s_TitleString = "投稿が完了しました。";
				s_ResultString = "SUCCESS";
			}

			// キャンセル
			if ( pResultCode == Activity.RESULT_CANCELED )
			{
				Log.d( "TAG", "+++++++++++++++++++ 投稿をキャンセルしました。" );
				s_TitleString = "投稿をキャンセルしました。";
				s_ResultString = "CANCEL";
			}
			
			// This dialog is built without runOnUiThread, so it expects to be called on the UI
			// thread, as Activity.onActivityResult is.
			new AlertDialog.Builder( s_RootActivity )
	        .setTitle( s_TitleString )
	        .setMessage( "" )
	        .setPositiveButton(
	        	"OK",
	        	new DialogInterface.OnClickListener()
		        {
					public void onClick( DialogInterface dialog, int which ) 
					{
						// s_ResultString is read when the button is tapped, not when the dialog is
						// built.
						postResult( s_ResultString );
					}
		        }
	        )
	        .setOnCancelListener(
	        	new DialogInterface.OnCancelListener()
	        	{
					// Dismissing with back or an outside tap also reports, so native code receives
					// a result on either path.
					public void onCancel( DialogInterface dialog ) 
					{
						postResult( s_ResultString );
					}
	        	}
	        )
	        .show();
			
			break;
		}
	}
	
	/** Public領域に画像を保存 */
	public static Uri saveToPublicStrage( Uri pImgUri )
	{
		Log.d( "TAG", "+++++++++++++++++++++++++ saveToPublicStrage" );
		
		// パッケージ名の取得
		String pkName = s_RootActivity.getPackageName();
		
		// ピクチャ領域にフォルダを生成
		File root = 
		new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), pkName );
		
		// コピー先
		if ( root.exists() )
		{
			// ディレクトリがすでに存在している
			Log.d( "TAG", "+++++++++++++++++++++++++ すでにファイルが存在するので削除する" + root.getPath() );
			// The whole folder is removed on every call, so only the most recent copy remains, and
			// files from earlier shares are deleted.
			delete( root );
		}
		
		// ディレクトリを生成
		root.mkdir();

		// The timestamp is appended after the full last segment with no separator, so shot.png
		// yields shot.png followed by the year_month_day_hour_minute_second string.
		File dst = new File( root.getPath() + "/" + pImgUri.getLastPathSegment() + getTimeStamp() );
		
		// Uses only the URI's path component, so the source must be a plain file path or a file
		// URI, not content.
		File src = new File( pImgUri.getPath() );

		try 
		{
			// コピー
			copyFile( src, dst );
			
			Log.d( "TAG", "+++++++++++++++++++++++++ Puclicにコピーしました。" );
			Log.d( "TAG", "+++++++++++++++++++++++++ " + dst.getPath() );
		}
		catch ( Exception e )
		{
			Log.d( "TAG", "+++++++++++++++++++++++++ " + e );
			// Any copy failure returns null, and postIntent then sends the text alone.
			return null;
		}
		
		// A file URI pointing into public storage is returned for EXTRA_STREAM.
		return Uri.fromFile( dst );
	}
	
	
	
	/** コピー処理 */
	private static void copyFile( File pSrc, File pDst ) throws Exception 
	{
		// try-with-resources closes both streams even when reading or writing throws, and the
		// exception still reaches saveToPublicStrage.
		try ( InputStream in = new FileInputStream( pSrc );
		      OutputStream out = new FileOutputStream( pDst ) )
		{
		    byte[] buf = new byte[ 1024 ];
		    
		    int len;
		    
		    // Copies in 1024-byte chunks until read returns -1 at end of file.
		    while ( ( len = in.read( buf ) ) > 0 )
		    {
		        out.write( buf, 0, len );
		    }
		}
	}
	
	/** ディレクトリを再帰検索して削除 */
	private static void delete( File pFile )
	{
		// Contents are removed depth first before the directory itself, because File.delete cannot
		// remove a non-empty directory.
		if ( pFile.exists() )
		{
			if ( pFile.isFile() )
			{
				// ファイルだったら削除
				Log.d( "TAG", "+++++++++++++++++++++++++ delete : " + pFile.getPath() );
				pFile.delete();
			}

			if ( pFile.isDirectory() )
			{
				// ディレクトリだったら含まれるファイルを削除
				File files[] = pFile.listFiles();
				
				Log.d( "TAG", "+++++++++++++++++++++++++ ディレクトリには " + files.length + "個のファイルが含まれています" );
				
				int i;
				for ( i=0; i < files.length; i++ )
				{
					Log.d( "TAG", "+++++++++++++++++++++++++ delete : " + files[ i ].getPath() );
					delete( files[ i ] );
				}
			
				Log.d( "TAG", "+++++++++++++++++++++++++ delete : " + pFile.getPath() );
				pFile.delete();
			}
		}
	}
	
	/** タイムスタンプを取得 */
	public static String getTimeStamp() 
	{
		// Time uses the device's local time zone; the format gives zero-padded fields separated by
		// underscores.
		Time now = new Time();
		now.setToNow();
		String sTime = now.format( "%Y_%m_%d_%H_%M_%S" );
		
		return sTime;
	}
	
	
}
