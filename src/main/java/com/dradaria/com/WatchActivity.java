package com.dradaria.com;

public class WatchActivity extends DradaRiaBaseActivity {
}
