/*
 * Activity that leaves all startup to the cocos2d-x AppActivity it extends.
 */
package com.ralvivia.DragonWarTCG_AND;

import android.os.Bundle;

import org.cocos2dx.cpp.AppActivity;

public class DragonWarTCG extends AppActivity
{
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
	}
}
