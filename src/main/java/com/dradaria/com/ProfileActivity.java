package com.dradaria.com;

public class ProfileActivity extends DradaRiaBaseActivity {
}
