package app.solsalio.mobile

// Base64-encoded EC P-256 public keys
object SubscriptionTrust {
    /**
     * Keep these exactly as encoded; any changed character yields a different key.
     */
    const val SUPPORT =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBM4sUYMtDF7O6eiwWq2C5Rhb4Gh6S4l4WDP3D6IQ3j1ITl91rGBmbZ4AXQzEmk0xyC0gP96Qn4WieDhKwhohAQ"
    const val LICENSE =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEY1TdthehGVWA92AqE0xJO8pE7nrfGJtV50KYldA9gvkDMzDpr7d1vBa407dGF0Lq97DMnqa7Bys9ARVcwkOzTg"
}
