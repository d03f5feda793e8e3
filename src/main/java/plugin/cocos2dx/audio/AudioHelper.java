/*
 * Returns an audio asset's length in milliseconds, as reported by MediaPlayer.getDuration, or 0
 * when it cannot be read. The path is opened relative to the APK's assets folder, so setUp must
 * have stored the Activity first.
 */
package plugin.cocos2dx.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioHelper {
        private static Activity s_RootActivity = null;

        public static void setUp(Activity ac){
            Log.d("TAG", "+++++++++++++++++++++++++ setUp");
            s_RootActivity = ac;
        }
        public static float getAudioDuration(String filePath){
            Log.d("TAG", "+++++++++++++++++++++++++ filePath :" + filePath);
            String fullPath = "assets/" + filePath;
            Log.d("TAG", "+++++++++++++++++++++++++ fullPath :" + fullPath);
            float duration = 0;
            // openFd needs the asset to be stored uncompressed. Any failure, including a missing
            // file or a null Activity, lands in the catch and yields 0.
            try (AssetFileDescriptor afd = s_RootActivity.getAssets().openFd(filePath)) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    mediaPlayer.prepare();
                    duration = mediaPlayer.getDuration();
                    Log.d("TAG", "+++++++++++++++++++++++++ getAudioDuration : " + duration);
                } finally {
                    // Releasing in finally frees the player even when prepare throws.
                    mediaPlayer.release();
                }
            } catch (Exception e) {
                Log.e("AudioHelper", "error: " + e.getMessage(), e);
                Log.d("TAG", "+++++++++++++++++++++++++ file not exist");
                return 0;
            }
            return duration;
        }
}
