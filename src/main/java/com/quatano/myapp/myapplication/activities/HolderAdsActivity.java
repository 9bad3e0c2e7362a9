package com.quatano.myapp.myapplication.activities;

/***
 * The detail screen opened from the ads row; its intent carries no anime_type.
 */
public class HolderAdsActivity extends HolderActivity {
}
