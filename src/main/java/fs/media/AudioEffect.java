/*
 * Exposes an audio effect API covering playback, volume, time shift, reverb and voice presets, and
 * saving, with no behavior: every method ignores its arguments, each int method returns 0 and each
 * void method returns at once.
 */
package fs.media;

public class AudioEffect {

	public int Init(String src1,String src2) {
		return 0;
	}

	public int AllPlay() {
		return 0;

	}

	public void AllStop() {

	}

	public int AllPause() {
		return 0;

	}

	public void AllResume() {

	}

	public void SetVolume(String path, float val) {

	}

	public void SetTimeShift(String src,int timeShift){
	}
	public int GetDuration() {
		return 0;

	}

	public int GetCurrentTime() {
		return 0;

	}

	/**
	 * Like each reverb and sound-change preset here, this returns 0 for any src, including null.
	 */
	public int SetReverbNone(String src) { 
		return 0;

	}

	public int SetReverb1(String src) {
		return 0;
	}

	public int SetReverb2(String src) {
		return 0;

	}

	public int SetReverb3(String src) {
		return 0;

	}

	public int SoundChangeNone(String src) {
		return 0;

	}

	public int SoundChange1(String src) {
		return 0;
	}

	public int SoundChange2(String src) {
		return 0;
	}

	public int SoundChange3(String src) {
		return 0;
	}
	
	public int SaveToDst(String dst) {
		return 0;
	}
}
