"""Stand-in for the app's Python asset worker (academic_worker); see __main__.py."""
