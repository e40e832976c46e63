// Stand-in for the Leonids particle system (a modified copy with pause and resume): a renderer,
// not rebuilt; it takes the app's calls and draws no particles.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ParticleSystem {

	public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
	}

	public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
		return this;
	}

	public ParticleSystem setRotationSpeed(float rotationSpeed) {
		return this;
	}

	public ParticleSystem setAcceleration(float acceleration, int angle) {
		return this;
	}

	public void emit(View emitter, int particlesPerSecond) {
	}

	public void updateEmitPoint(int x, int y) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void cancel() {
	}

	public void setParentViewGroup(ViewGroup viewGroup) {
	}
}
