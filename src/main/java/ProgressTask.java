/**
 * Runnable that calls the target screen's onStateChange with its stored index, then sets progress
 * to 100.
 */
public final class ProgressTask implements Runnable{

	public GameScreen target = null;
	public int index = -1;
	public int progress = 0;
	
	public ProgressTask(GameScreen target, int index) {
		this.target = target;
		this.index = index;
	}

	@Override
	public final void run() {

		this.target.onStateChange(index);
		// Runs only after onStateChange returns normally, so an exception there leaves progress at
		// 0.
		this.progress = 100;
		
	}

}
