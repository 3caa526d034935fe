# apk_toolchain: shipped with the local tools and pinned by the app. Nothing in the app's code
# tells what this module does, so it is kept as an empty module.
