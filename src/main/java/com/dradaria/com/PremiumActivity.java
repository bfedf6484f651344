package com.dradaria.com;

public class PremiumActivity extends DradaRiaBaseActivity {
}
