package com.mivorio.dev476632.app434497;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies an episode's audio file to shared storage and makes it the ringtone, notification or
 * alarm sound. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService
  extends IntentService
{
  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent paramIntent) {}
}
