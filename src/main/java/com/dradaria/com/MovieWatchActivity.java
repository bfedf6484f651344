package com.dradaria.com;

public class MovieWatchActivity extends DradaRiaBaseActivity {
}
